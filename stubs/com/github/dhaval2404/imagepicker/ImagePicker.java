// Small working replacement of the image-picker library, written from this project's callers
// (EpochCorePlayer.getImageFromGallery / onActivityResult). Gallery only; the work is done by
// ImagePickerActivity.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public class ImagePicker {
    /** Result code of a failed pick; distinct from RESULT_OK (-1) and RESULT_CANCELED (0). */
    public static final int RESULT_ERROR = 64;

    static final String EXTRA_ERROR = "imagepicker.extra.ERROR";
    static final String EXTRA_MIME_TYPES = "imagepicker.extra.MIME_TYPES";
    static final String EXTRA_MAX_KB = "imagepicker.extra.MAX_KB";
    static final String EXTRA_MAX_WIDTH = "imagepicker.extra.MAX_WIDTH";
    static final String EXTRA_MAX_HEIGHT = "imagepicker.extra.MAX_HEIGHT";
    static final String EXTRA_SAVE_DIR = "imagepicker.extra.SAVE_DIR";
    static final String EXTRA_CROP_SQUARE = "imagepicker.extra.CROP_SQUARE";

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** The error message of a RESULT_ERROR result, or "Unknown Error" when there is none. */
    public static String getError(Intent data) {
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        return error != null ? error : "Unknown Error";
    }

    /** Collects the options as extras of the intent that start() sends to ImagePickerActivity. */
    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        Builder(Activity activity) {
            this.activity = activity;
            this.intent = new Intent(activity, ImagePickerActivity.class);
        }

        /** Picking from the gallery is all this replacement does, so this only keeps the chain. */
        public Builder galleryOnly() {
            return this;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            intent.putExtra(EXTRA_MIME_TYPES, mimeTypes);
            return this;
        }

        /** Caps the saved file at this many kilobytes; 0 (the default) means no cap. */
        public Builder compress(int maxSizeKb) {
            intent.putExtra(EXTRA_MAX_KB, maxSizeKb);
            return this;
        }

        /** The saved image fits within width x height; 0 (the default) means no limit. */
        public Builder maxResultSize(int width, int height) {
            intent.putExtra(EXTRA_MAX_WIDTH, width);
            intent.putExtra(EXTRA_MAX_HEIGHT, height);
            return this;
        }

        /** Where the JPEG is written (created if missing); the default is cacheDir/ImagePicker. */
        public Builder saveDir(File dir) {
            intent.putExtra(EXTRA_SAVE_DIR, dir != null ? dir.getAbsolutePath() : null);
            return this;
        }

        public Builder cropSquare() {
            intent.putExtra(EXTRA_CROP_SQUARE, true);
            return this;
        }

        /** Starts ImagePickerActivity for a result; the result comes back to the calling activity. */
        public void start(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
