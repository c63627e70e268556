/*
 * Exercises getImageFromGallery end to end. The call starts an activity for result with
 * REQUEST_CODE_IMAGE_GALLERY. The test plays the picker and the gallery by feeding results through
 * Robolectric shadows, then delivers the final result to the game and reads the Callback answer.
 * With the flag true, the answer points to a square image in the external cache's ImagePicker
 * folder. With false, a result that bypasses the picker is compressed into the cache. A cancel and
 * a missing file both answer "1" and "4019".
 */
package com.platform.epoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The profile image from the gallery, answered through the activity's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileImageTest
{
    /**
     * Writes a 300 x 200 PNG into the files directory. Because it is not square, the later
     * width-equals-height check shows that a crop took place.
     */
    private static File image(Activity activity, String name) throws Exception
    {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedImageComesBackAsASquareFileInThePickersFolder() throws Exception
    {
        EpochCorePlayerActivity game = GameHost.launch();
        // true asks for the square crop, and 21 is the callback number the answer must carry.
        EpochCorePlayer.getImageFromGallery(true, 21);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The request must use the activity's gallery request code, or its onActivityResult would
        // not route the answer.
        assertEquals(EpochCorePlayerActivity.REQUEST_CODE_IMAGE_GALLERY, request.requestCode);

        // The picker asks the gallery, which answers with the user's image
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        // The picker in turn starts the gallery for result. Its intent is captured here and
        // answered with a file URI.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(game, "photo.png"))));
        // The picker's own result code and intent are forwarded to the game, as Android does when
        // the picker finishes.
        shadowOf(game).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONObject answer = GameHost.callbacks(21).get(0);
        // resultCode and errorCode arrive as strings, because AddMessageData only takes strings;
        // "0" means success.
        assertEquals("0", answer.getString("resultCode"));
        assertEquals("0", answer.getString("errorCode"));
        File saved = new File(answer.getString("imagePath"));
        // The saved copy sits in the picker's folder under the external cache, not at the source
        // path.
        assertEquals(new File(game.getExternalCacheDir(), "ImagePicker"), saved.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(saved));
        // Equal sides show the 300 x 200 source was cropped to a square.
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
    }

    @Test
    public void imageFromOutsideThePickerIsCompressedIntoTheCache() throws Exception
    {
        EpochCorePlayerActivity game = GameHost.launch();
        // false asks for no crop. The test answers the request directly, as an app other than the
        // picker would.
        EpochCorePlayer.getImageFromGallery(false, 22);
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // The result reaches the game with a file URI and never passes through the picker.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(game, "outside.png"))));

        JSONObject answer = GameHost.callbacks(22).get(0);
        assertEquals("0", answer.getString("resultCode"));
        File saved = new File(answer.getString("imagePath"));
        // An image that bypasses the picker is re-saved as a non-empty compressed_image_* file in
        // the internal cache.
        assertEquals(game.getCacheDir(), saved.getParentFile());
        assertTrue(saved.getName().startsWith("compressed_image_") && saved.length() > 0);
    }

    @Test
    public void cancelAndPickerErrorAnswer4019WithTheirMessage() throws Exception
    {
        EpochCorePlayerActivity game = GameHost.launch();
        EpochCorePlayer.getImageFromGallery(false, 23);
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // A cancelled result carries no data intent at all.
        shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);

        EpochCorePlayer.getImageFromGallery(false, 24);
        request = shadowOf(game).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The URI names a file that was never written, so the picker returns an error result
        // instead of an image.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(game.getFilesDir(), "gone.png"))));
        shadowOf(game).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONObject cancelled = GameHost.callbacks(23).get(0);
        JSONObject failed = GameHost.callbacks(24).get(0);
        // Both cases answer resultCode "1" and errorCode "4019". The cancel message is fixed text,
        // while the picker error keeps the same prefix and names the missing file.
        assertEquals("1", cancelled.getString("resultCode"));
        assertEquals("4019", cancelled.getString("errorCode"));
        assertEquals("getImagePath Error: Cancelled", cancelled.getString("errorMessage"));
        assertEquals("1", failed.getString("resultCode"));
        assertEquals("4019", failed.getString("errorCode"));
        assertTrue(failed.getString("errorMessage").startsWith("getImagePath Error: ") && failed.getString("errorMessage").contains("gone.png"));
    }
}
