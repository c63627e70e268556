// Small working replacement of the image-picker library's activity, written from this project's
// callers: asks the gallery for an image, then crops, scales and saves it as a size-capped JPEG.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Started by ImagePicker.Builder.start for a result. Finishes with RESULT_OK and the saved file's
 * Uri as data, ImagePicker.RESULT_ERROR with an error message, or RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {
    static final int REQUEST_GALLERY = 4010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the gallery is open: its result still comes to this activity.
            return;
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = getIntent().getStringArrayExtra(ImagePicker.EXTRA_MIME_TYPES);
        if (mimeTypes != null && mimeTypes.length > 0) {
            gallery.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        try {
            startActivityForResult(gallery, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            finishWithError("No gallery app found");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_GALLERY) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri picked = data != null ? data.getData() : null;
        if (picked == null) {
            finishWithError("No image was picked");
            return;
        }
        try {
            File saved = save(picked);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
            finish();
        } catch (IOException | RuntimeException e) {
            finishWithError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void finishWithError(String message) {
        setResult(ImagePicker.RESULT_ERROR, new Intent().putExtra(ImagePicker.EXTRA_ERROR, message));
        finish();
    }

    private File save(Uri picked) throws IOException {
        Intent options = getIntent();
        int maxWidth = options.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0);
        int maxHeight = options.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(picked, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode image: " + picked);
        }
        // Decode at the largest power-of-two reduction that still covers the max size.
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        sampled.inSampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && bounds.outWidth / (sampled.inSampleSize * 2) >= maxWidth
                && bounds.outHeight / (sampled.inSampleSize * 2) >= maxHeight) {
            sampled.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(picked, sampled);
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + picked);
        }

        // The square crop is an automatic centre crop with no crop screen, unlike the library,
        // which lets the user place the crop.
        if (options.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        if (maxWidth > 0 && maxHeight > 0) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }

        ByteArrayOutputStream jpeg = toJpeg(bitmap, options.getIntExtra(ImagePicker.EXTRA_MAX_KB, 0) * 1024L);
        String dirPath = options.getStringExtra(ImagePicker.EXTRA_SAVE_DIR);
        File dir = dirPath != null ? new File(dirPath) : new File(getCacheDir(), "ImagePicker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        File file = File.createTempFile("IMG_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            jpeg.writeTo(out);
        }
        return file;
    }

    /** Lowers the quality, then halves the size, until the JPEG fits maxBytes (0: no cap). */
    private static ByteArrayOutputStream toJpeg(Bitmap bitmap, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            for (int quality = 100; quality >= 10; quality -= 10) {
                out.reset();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw new IOException("Cannot encode image as JPEG");
                }
                if (maxBytes <= 0 || out.size() <= maxBytes) {
                    return out;
                }
            }
            if (bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
                throw new IOException("Cannot fit image into " + maxBytes / 1024 + " KB");
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
