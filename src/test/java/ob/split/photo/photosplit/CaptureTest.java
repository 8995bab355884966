/*
 * Robolectric tests of the capture screen, SplitCamera_Main, driven through MainHarness, which
 * starts the activity, shoots or delivers frames of a chosen grey level and idles the main looper.
 * With native graphics and YuvJpegShadow, captured frames become real bitmaps whose pixels can be
 * read. The tests check which half of each layer holds which shot in both split directions. They
 * also cover camera release and reopening across pause, the self-timer and its cancellation,
 * flash, tap-to-focus and camera switching, per-side brightness edits, and saving followed by the
 * share screen.
 */
package ob.split.photo.photosplit;

import static ob.split.photo.photosplit.MainHarness.camera;
import static ob.split.photo.photosplit.MainHarness.idle;
import static ob.split.photo.photosplit.MainHarness.shoot;
import static ob.split.photo.photosplit.MainHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import ob.split.photo.photosplit.activity.SplitCamera_Main;
import ob.split.photo.photosplit.activity.SplitCamera_Share;
import ob.split.photo.photosplit.utils.CameraState;
import ob.split.photo.photosplit.utils.SplitCamera_EditorView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvJpegShadow.class)
public class CaptureTest {
    /**
     * Grey levels of the first and second shot, far enough apart that the JPEG tolerances of 3 and
     * 12 cannot confuse them.
     */
    private static final int LIGHT = 200, DARK = 50;

    /**
     * Opens the camera, optionally switches to the top-and-bottom split, then shoots the light
     * frame and then the dark one, leaving two layers.
     */
    private static SplitCamera_Main captureBoth(boolean topAndBottom) {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        if (topAndBottom) main.findViewById(R.id.imgOrientation).performClick();
        shoot(main, LIGHT);
        shoot(main, DARK);
        return main;
    }

    private static List<SplitCamera_EditorView.Layer> layers(SplitCamera_Main main) {
        return ((SplitCamera_EditorView) main.findViewById(R.id.ibg)).layers;
    }

    /**
     * Reads the green channel as the grey level, or -1 for a fully transparent pixel, which marks
     * the half that a layer leaves empty.
     */
    private static int grey(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        return Color.alpha(pixel) == 0 ? -1 : Color.green(pixel);
    }

    @Test
    public void sideBySideKeepsTheFirstShotsLeftAndTheSecondShotsRight() {
        SplitCamera_Main main = captureBoth(false);
        Bitmap first = layers(main).get(0).bitmap, second = layers(main).get(1).bitmap;
        int w = first.getWidth(), h = first.getHeight();
        // The first layer holds light on its left and is transparent on its right; the second is
        // the mirror image. The delta of 3 absorbs JPEG rounding.
        assertEquals(LIGHT, grey(first, 5, h - 5), 3);
        assertEquals(-1, grey(first, w - 5, 5));
        assertEquals(-1, grey(second, 5, 5));
        assertEquals(DARK, grey(second, w - 5, h - 5), 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_save).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgGalL).getVisibility());
    }

    @Test
    public void pausingReleasesTheCameraAndResumingCapturesAgain() {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        Camera held = camera(main);
        // Steps the activity through pause and stop; the Camera held beforehand must be released
        // by then.
        MainHarness.controller.pause().stop();
        assertTrue(((ShadowCamera) Shadow.extract(held)).isReleased());
        MainHarness.controller.start().resume();
        // Lets the looper run so the camera reopens before the shot.
        idle(100);
        shoot(main, LIGHT);
        assertEquals(1, layers(main).size());
    }

    @Test
    public void topAndBottomKeepsTheFirstShotsTopAndTheSecondShotsBottom() {
        SplitCamera_Main main = captureBoth(true);
        Bitmap first = layers(main).get(0).bitmap, second = layers(main).get(1).bitmap;
        int w = first.getWidth(), h = first.getHeight();
        // In this mode the first layer fills the top and the second the bottom, and the gallery
        // strip llGal turns vertical.
        assertEquals(LIGHT, grey(first, w - 5, 5), 3);
        assertEquals(-1, grey(first, 5, h - 5));
        assertEquals(-1, grey(second, w - 5, 5));
        assertEquals(DARK, grey(second, 5, h - 5), 3);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) main.findViewById(R.id.llGal)).getOrientation());
    }

    @Test
    public void selfTimerCountsDownBeforeTheShotAndBackCancelsIt() throws Exception {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        main.findViewById(R.id.imgTimer).performClick();
        idle(0);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rc1);
        // Row 1 of the timer dialog sets the tag "1", and with that tag a capture starts a
        // countdown showing "3".
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("1", main.findViewById(R.id.imgTimer).getTag());

        TextView countdown = main.findViewById(R.id.txtTimer);
        main.findViewById(R.id.imageView_cameracapture).performClick();
        assertEquals("3", countdown.getText().toString());
        // Back during the countdown must stop it, and a frame delivered afterwards must not become
        // a layer.
        main.onBackPressed();
        waitFor(() -> countdown.getVisibility() == View.GONE);
        idle(300);
        MainHarness.deliverFrame(main, LIGHT);
        assertEquals(0, layers(main).size());

        idle(1000);
        main.findViewById(R.id.imageView_cameracapture).performClick();
        // Real sleep as well as looper idling, because the countdown is left to run out here;
        // afterwards the capture button is enabled again and a frame makes one layer.
        Thread.sleep(1500);
        waitFor(() -> countdown.getVisibility() == View.GONE);
        assertTrue(main.findViewById(R.id.imageView_cameracapture).isEnabled());
        idle(200);
        MainHarness.deliverFrame(main, LIGHT);
        assertEquals(1, layers(main).size());
    }

    @Test
    public void flashSwapAndTapToFocusDriveTheCamera() {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_start).performClick();
        View flash = main.findViewById(R.id.imgFlash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals("1", flash.getTag());
        main.findViewById(R.id.imageView_cameracapture).performClick();
        // With flash on, pressing capture puts the camera in torch mode.
        assertEquals("torch", camera(main).getParameters().getFlashMode());
        idle(1000);

        View top = main.findViewById(R.id.imgTop);
        // One touch on the preview sets a single focus area, requests autofocus and shows imgTap,
        // which hides again after idling 3000 ms.
        top.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgTap).getVisibility());
        assertEquals(1, camera(main).getParameters().getFocusAreas().size());
        assertTrue(((ShadowCamera) Shadow.extract(camera(main))).hasRequestedAutoFocus());
        idle(3000);
        assertEquals(View.GONE, main.findViewById(R.id.imgTap).getVisibility());

        main.findViewById(R.id.imageView_swapCamera).performClick();
        // Switching to camera id 1 hides the flash button.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, flash.getVisibility());
    }

    @Test
    public void editSlidersChangeOnlyTheChosenSideAndKeepEachSidesValues() throws Exception {
        SplitCamera_Main main = captureBoth(false);
        ImageView left = main.findViewById(R.id.imgGalL);
        SeekBar brightness = main.findViewById(R.id.sbBrightness);
        main.findViewById(R.id.imageViewEdit).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEdit).getVisibility());

        Bitmap right = layers(main).get(1).bitmap;
        // Progress 150, above the 100 that the right side resets to, brightens the selected left
        // side shown in imgGalL, while the right layer keeps the very same bitmap object.
        brightness.setProgress(150);
        waitFor(() -> grey(((BitmapDrawable) left.getDrawable()).getBitmap(), 5, 5) > LIGHT + 20);
        Bitmap leftEdited = ((BitmapDrawable) left.getDrawable()).getBitmap();
        assertTrue(grey(leftEdited, 5, 5) > LIGHT + 20);
        assertSame(right, layers(main).get(1).bitmap);

        // Choosing the right side shows 100 on the slider. Its edit replaces the right layer's
        // bitmap and leaves the left image alone.
        touch(main.findViewById(R.id.flCheckR));
        assertEquals(100, brightness.getProgress());
        brightness.setProgress(20);
        waitFor(() -> layers(main).get(1).bitmap != right);
        Bitmap rightEdited = layers(main).get(1).bitmap;
        assertTrue(grey(rightEdited, rightEdited.getWidth() - 5, 5) < DARK - 20);
        assertSame(leftEdited, ((BitmapDrawable) left.getDrawable()).getBitmap());

        touch(main.findViewById(R.id.flCheckL));
        // Returning to the left restores 150, so each side keeps its own slider value.
        assertEquals(150, brightness.getProgress());
        assertNotSame(View.VISIBLE, main.findViewById(R.id.imgCheckR).getVisibility());
    }

    private static void touch(View view) {
        // A single DOWN event at 5,5 is dispatched to the side pickers.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void saveWritesTheSplitPictureAndOpensShare() throws Exception {
        SplitCamera_Main main = captureBoth(false);
        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.splitcamera_app_name));
        folder.getParentFile().mkdirs();
        // A plain file where the folder would go makes the save fail, so the app must toast "Try
        // again" and start no activity.
        new FileOutputStream(folder).close(); // a file where the folder goes: the write fails
        main.findViewById(R.id.imageView_save).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        folder.delete();
        main.findViewById(R.id.imageView_save).performClick();
        waitFor(() -> !"Try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main.getString(R.string.splitcamera_saved), ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The saved file is named img_, then digits, then .jpg.
        assertTrue(saved[0].getName().matches("img_\\d+\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The wider tolerance covers recompression of the whole picture. Middle-left must be light
        // and middle-right dark, as in the side-by-side split.
        assertEquals(LIGHT, grey(picture, 5, picture.getHeight() / 2), 12);
        assertEquals(DARK, grey(picture, picture.getWidth() - 5, picture.getHeight() / 2), 12);

        android.content.Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(SplitCamera_Share.class.getName(), share.getComponent().getClassName());
        // Share opens at position 0, and CameraState.enabled is set so that Back on share returns
        // to saved work.
        assertEquals(0, share.getIntExtra("position", -1));
        assertTrue(CameraState.enabled);
        idle(2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
    }
}
