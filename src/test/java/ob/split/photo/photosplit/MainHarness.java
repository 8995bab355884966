/*
 * Shared setup for tests that run Main. startMain registers two cameras, a duration for the
 * shutter sound so the media player can prepare it, optionally grants camera and storage, then
 * builds and resumes Main and idles past the debounce. idle moves the paused main looper's clock;
 * waitFor mixes real sleeps with idling so work from other threads can post back. shoot and
 * deliverFrame press the shutter and push a synthetic NV21 preview frame through the Camera
 * shadow.
 */
package ob.split.photo.photosplit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import ob.split.photo.photosplit.activity.SplitCamera_Main;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Starts Main as Android would, on a device with a back camera (with flash) and a front one. */
class MainHarness {
    /**
     * Kept static so tests can drive Main's later lifecycle steps; each startMain overwrites it.
     */
    static ActivityController<SplitCamera_Main> controller;

    static SplitCamera_Main startMain(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Facing values 0 and 1 match Camera.CameraInfo's back and front constants.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The shutter sound's resource Uri gets an 80 ms duration and no preparation delay; a data
        // source registered nowhere would fail to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.cam_click),
                new ShadowMediaPlayer.MediaInfo(80, 0));
        // When not granted, Main's permission requests stay open for the test to answer through
        // onRequestPermissionsResult.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(SplitCamera_Main.class).setup();
        SplitCamera_Main main = controller.get();
        idle(1000); // past the capture buttons' 1 s debounce
        return main;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets background threads post to the main looper until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s, then it returns quietly even if done never held,
        // so callers must assert the outcome themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(10);
        }
    }

    static Camera camera(SplitCamera_Main main) {
        // Reads Main's private field by name, so renaming that field breaks every caller.
        return ReflectionHelpers.getField(main, "camera");
    }

    /** Presses the shutter and hands the camera a uniform grey NV21 frame of luma y. */
    static void shoot(SplitCamera_Main main, int y) {
        main.findViewById(R.id.imageView_cameracapture).performClick();
        // Gives the shutter click time to arm the preview callback before the frame arrives.
        idle(200);
        deliverFrame(main, y);
        idle(1000);
    }

    static void deliverFrame(SplitCamera_Main main, int y) {
        Camera.Size size = camera(main).getParameters().getPreviewSize();
        // NV21 holds a full luma plane plus interleaved chroma at half that size: 640 by 480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, 0, size.width * size.height, (byte) y);
        // Chroma 128 means zero colour difference, so the frame is a flat grey of the given luma.
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        ((ShadowCamera) Shadow.extract(camera(main))).invokePreviewCallback(nv21);
    }
}
