/*
 * Callback that DbManager.savePref calls once a save attempt finishes.
 */
package com.dravovik.crashsight.crashreport.common.db;

public interface DbListener {

    /**
     * Called after a save, with whether the row was written.
     */
    void onSaved(boolean success);
}
