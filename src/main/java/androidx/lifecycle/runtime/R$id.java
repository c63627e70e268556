package androidx.lifecycle.runtime;

/**
 * Must stay equal to the id assigned in the app's packaged resource table.
 */
public final class R$id {
    public static final int view_tree_lifecycle_owner = 0x7f0901b6;
}
