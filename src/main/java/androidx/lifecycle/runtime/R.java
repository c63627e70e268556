package androidx.lifecycle.runtime;

public final class R {
    public static final class id {
        /**
         * Must stay equal to the id assigned in the app's packaged resource table.
         */
        public static final int view_tree_lifecycle_owner = 0x7f0901b6;
    }
}
