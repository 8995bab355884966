/*
 * Drives the gallery route through Main and the crop screen, plus the image helpers it depends on.
 * Tests start Main through MainHarness and advance the paused main looper with idle. Images come
 * from ramp, whose pixel colours record their own coordinates, so a crop's first pixel shows which
 * source column it started at. MediaBitmapShadow makes a picked Uri decode its real file, so a
 * missing or non-image file fails the way a device would. Main and the crop screen share the
 * picture through the static SplitCamera_Crop.currentBitmap, which tests can also set directly.
 */
package ob.split.photo.photosplit;

import static ob.split.photo.photosplit.MainHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import ob.split.photo.photosplit.activity.SplitCamera_Crop;
import ob.split.photo.photosplit.activity.SplitCamera_Main;
import ob.split.photo.photosplit.cropphoto.CropPhoto;
import ob.split.photo.photosplit.utils.ImageUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode gives real pixel storage, so setPixel, getPixel and JPEG compression work.
 * The extra shadow replaces MediaStore.Images.Media.getBitmap for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaBitmapShadow.class)
public class GalleryCropTest {

    /** A bitmap whose red channel tells the column and green the row. */
    private static Bitmap ramp(int width, int height) {
        // ARGB_8888 keeps all eight bits per channel, so each ramp value reads back exactly from
        // the bitmap itself.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Values wrap past 255, so column 319 reads red 63, and pixel (120, 5) is rgb(120, 5, 0).
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, 0));
        return bitmap;
    }

    /**
     * Written under the external storage directory so it can be picked through a file Uri; quality
     * 100 still passes through lossy JPEG, so only sizes, not exact pixels, should be asserted on
     * files made here.
     */
    private static File jpeg(String name, Bitmap bitmap) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Gallery button, pick of the given file, then the crop screen's Done. */
    private static Intent pickAndCrop(SplitCamera_Main main, Uri picked) {
        // Waits out the buttons' 1 s debounce noted in MainHarness, so a second call made right
        // after a first still registers its click.
        idle(1000);
        main.findViewById(R.id.imageView_gallerybtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        // Hands the picked Uri back as the pick's result data, which sends Main into its result
        // handling.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // Main opens no crop screen when the pick cannot be decoded, so the helper returns null
        // and leaves the check to its caller.
        if (crop == null) return null;
        assertEquals(2, crop.requestCode);
        // Built from the exact intent Main sent, so the x and y ratio extras reach the crop
        // screen.
        SplitCamera_Crop screen = Robolectric.buildActivity(SplitCamera_Crop.class, crop.intent).setup().get();
        idle(10);
        screen.findViewById(R.id.ivDone).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries no data; what Main picks up is the bitmap the crop screen left in
        // SplitCamera_Crop.currentBitmap.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        return crop.intent;
    }

    @Test
    public void galleryFillsTheFirstThenTheSecondHalfThroughTheCropScreen() throws Exception {
        // Permissions are granted up front, so the start button goes straight into capture mode.
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        Uri picked = Uri.fromFile(jpeg("picked.jpg", ramp(300, 400)));

        Intent crop = pickAndCrop(main, picked);
        View screen = main.findViewById(R.id.screen);
        assertEquals(1f, crop.getFloatExtra("x", 0), 0);
        // The ratio is one half of the screen: height over half the width; a 720 by 1280 screen
        // gives 1280 / 360, about 3.56. The tolerance covers float rounding.
        assertEquals(screen.getLayoutParams().height / (screen.getLayoutParams().width / 2f), crop.getFloatExtra("y", 0), 0.01);
        View left = main.findViewById(R.id.imgGalL);
        assertEquals(View.VISIBLE, left.getVisibility());
        // After the first half is filled, the left picture stays on screen at half alpha and the
        // second-photo prompt appears.
        assertEquals(0.5f, left.getAlpha(), 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_second_photo).getVisibility());

        pickAndCrop(main, picked);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgGalR).getVisibility());
        // The second pick fills the right half and restores the left picture to full alpha before
        // the save layout shows.
        assertEquals(1f, left.getAlpha(), 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_save).getVisibility());
    }

    @Test
    public void anUnreadablePickShowsInvalidImageEvenAfterAnEarlierPick() throws Exception {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        // A leftover bitmap is planted so the test proves a failed decode is still reported rather
        // than the old picture being reused.
        SplitCamera_Crop.currentBitmap = ramp(10, 10); // what the earlier pick left
        assertNull(pickAndCrop(main, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "missing.jpg"))));
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only see a toast raised by the second pick.
        ShadowToast.reset();
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("shopping list".getBytes());
        }
        // The file exists but decodes to no bitmap, which must get the same toast as a missing
        // file.
        assertNull(pickAndCrop(main, Uri.fromFile(notes))); // present, but no image
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        // Main is still waiting for its first half after both failures.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_first_photo).getVisibility());
    }

    @Test
    public void cropScreenRotatesFlipsAndCropsTheFixedRatioFrameInBitmapPixels() {
        // With ratio 1:2 on a 320 by 160 bitmap, the largest frame is 80 wide and 160 high,
        // centred at column (320 - 80) / 2 = 120, hence red 120 at the crop's first pixel.
        SplitCamera_Crop.currentBitmap = ramp(320, 160);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitCamera_Crop.class).putExtra("x", 1f).putExtra("y", 2f);
        SplitCamera_Crop screen = Robolectric.buildActivity(SplitCamera_Crop.class, intent).setup().get();
        idle(10);
        CropPhoto crop = screen.findViewById(R.id.cropImageView);
        Bitmap cropped = crop.getCroppedImage();
        assertEquals(80, cropped.getWidth());
        assertEquals(160, cropped.getHeight());
        assertEquals(120, Color.red(cropped.getPixel(0, 0)));

        // The image's top edge in view coordinates, assuming it is drawn unscaled and centred
        // vertically; frame points below are offset from it.
        float top = (crop.getHeight() - 160) / 2f;
        // Pressing at x 160, the frame's centre (120 + 40), and releasing at 200 shifts it 40 px,
        // so the crop starts at column 160.
        drag(crop, 160, top + 80, 200, top + 80); // moves the frame 40 px right
        assertEquals(160, Color.red(crop.getCroppedImage().getPixel(0, 0)));
        // The bottom-right corner sits at (240, top + 160); pulling it to x 200 halves the width
        // to 40, and the 1:2 ratio forces the height to 80 while the left edge stays at 160.
        drag(crop, 240, top + 160, 200, top + 100); // pulls the bottom-right corner in, ratio kept
        cropped = crop.getCroppedImage();
        assertEquals(40, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        assertEquals(160, Color.red(cropped.getPixel(0, 0)));

        screen.findViewById(R.id.ivFlip).performClick();
        // A horizontal flip puts source column 319 at the left, which reads red 319 % 256 = 63.
        assertEquals(319 % 256, Color.red(SplitCamera_Crop.currentBitmap.getPixel(0, 0)));
        screen.findViewById(R.id.ivRotate).performClick();
        // A quarter turn swaps the sides, from 320 by 160 to 160 by 320.
        assertEquals(160, SplitCamera_Crop.currentBitmap.getWidth());
        assertEquals(320, SplitCamera_Crop.currentBitmap.getHeight());
        screen.findViewById(R.id.ivDone).performClick();
        // Done replaces the shared bitmap with the crop, whose 1:2 frame gives height over width
        // near 2; the tolerance covers whole-pixel rounding.
        assertEquals(2f, SplitCamera_Crop.currentBitmap.getHeight() / (float) SplitCamera_Crop.currentBitmap.getWidth(), 0.05);
    }

    /**
     * Down, a single move and up share one timestamp; the move jumps straight to the target, which
     * is enough for the view to treat it as a drag.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void pickedPathsAndExifOrientationAreRead() throws Exception {
        File file = jpeg("turned.jpg", ramp(40, 20));
        Uri uri = Uri.fromFile(file);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A file Uri resolves to the file's own path.
        assertEquals(file.getPath(), ImageUtils.getRealPathFromUri(context, uri));
        // Nothing was inserted into MediaStore, so this content Uri has no row and the lookup
        // yields null.
        assertNull(ImageUtils.getRealPathFromUri(context, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

        Bitmap upright = ramp(40, 20);
        // Compared by identity: without an orientation tag the helper hands back the very same
        // instance.
        assertTrue(upright == ImageUtils.fixOrientation(context, upright, uri));
        ExifInterface exif = new ExifInterface(file.getPath());
        // Writes a 90 degree rotation tag into the file behind the Uri, so the next call reads it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap turned = ImageUtils.fixOrientation(context, upright, uri);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // A clockwise quarter turn of 40 by 20 moves source (0, 0) to (19, 0), giving red 0, and
        // source (0, 19) to (0, 0), giving green 19.
        assertEquals(0, Color.red(turned.getPixel(19, 0)));
        assertEquals(19, Color.green(turned.getPixel(0, 0)));
    }
}
