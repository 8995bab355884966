/*
 * Runs a two-shot split-photo camera on the legacy android.hardware.Camera API. The screen goes
 * from a menu (mode 0) to capturing a first half (1), then a second half (2), then an
 * edit-and-save screen (3); setCaptureMode switches the views for each step and records the step
 * in captureStep. A shot is taken from the live preview rather than with takePicture. The shutter
 * arms awaitingFrame, and onPreviewFrame turns the next NV21 frame into a rotated, scaled Bitmap,
 * then cuts it into a side-by-side half and a stacked half for the editor view. A half can instead
 * come from the gallery: onActivityResult hands the picked image to SplitCamera_Crop through its
 * static currentBitmap and reads the cropped result back the same way. Slider edits are reapplied
 * to per-side base copies, and saving renders the R.id.screen view to a JPEG on external storage,
 * then opens the share screen.
 */
package ob.split.photo.photosplit.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ob.split.photo.photosplit.R;
import ob.split.photo.photosplit.utils.CameraState;
import ob.split.photo.photosplit.utils.ImageUtils;
import ob.split.photo.photosplit.utils.SplitCamera_EditorView;
import ob.split.photo.photosplit.utils.SplitCamera_Notification;

/**
 * Holds the camera, the capture state machine and the editor state; the surface callbacks bind and
 * size the preview, and the preview callback produces the photos.
 */
public class SplitCamera_Main extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Countdown digits for a delayed shot; onBackPressed uses its visibility to tell whether a
     * countdown is running.
     */
    TextView timerText;
    /**
     * Preferences file that stores "isfirst", "camprval", "rate" and "noti".
     */
    SharedPreferences prefs;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Camera camera;
    private ImageView moreButton;
    private ImageView startButton;
    private ImageView myWorkButton;
    private ImageView flashButton;
    private ImageView timerButton;
    private ImageView orientationButton;
    /**
     * Receives the tap-to-focus touches; its listener is attached in surfaceCreated.
     */
    private ImageView topTouchView;
    /**
     * Focus marker moved to each tap and hidden again by hideFocusRunnable 3 s later.
     */
    private ImageView tapFocusView;
    /**
     * Guide overlays that show which half is being shot; the orientation toggle swaps their
     * drawables between the side-by-side and stacked versions.
     */
    private ImageView firstPhotoView;
    private ImageView secondPhotoView;
    MediaPlayer shutterSound;
    Animation shakeAnimation;
    /**
     * Default decode options, used for the preview-frame JPEGs in onPreviewFrame.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Layered editor view. It is cleared at the menu and at the start of each capture, gets the
     * first half as a layer, and gets the second half added on top.
     */
    private SplitCamera_EditorView editorView = null;

    RelativeLayout saveLayout;
    RelativeLayout editLayout;
    private AlphaAnimation flashAnimation;
    ImageView editButton;
    SeekBar brightnessBar;
    SeekBar contrastBar;
    SeekBar saturationBar;
    ImageView closeEditButton;
    LinearLayout checkLayout;
    /**
     * Remembered slider positions for the left or top side. Switching sides restores them, and
     * mode 3 resets them to 100/100/50.
     */
    int leftBrightness;
    int leftContrast;
    int leftSaturation;
    FrameLayout leftCheckFrame;
    FrameLayout rightCheckFrame;
    ImageView checkLeftIcon;
    ImageView checkRightIcon;
    /**
     * Remembered slider positions for the right or bottom side, kept in the same way as the left
     * ones.
     */
    int rightBrightness;
    int rightContrast;
    LinearLayout galleryLayout;
    /**
     * Shows the first half when it came from the gallery, or the cropped first half built in mode
     * 3. While it is visible, left-side slider edits go to this view instead of editor layer 0.
     */
    ImageView galleryLeftView;
    int rightSaturation;
    /**
     * Right-side counterpart of galleryLeftView. While it is visible, right-side edits go here
     * instead of editor layer 1.
     */
    ImageView galleryRightView;

    /**
     * Timer choices in list order. The list position is the value stored in timerButton's tag.
     */
    ArrayList<String> timerLabels;
    /**
     * Rendered screen that the save task writes out; a failed write sets it back to null, and that
     * is how onPostExecute shows "Try again".
     */
    private Bitmap screenBitmap;
    /**
     * Latest full preview frame after rotation and scaling, or the cropped gallery image.
     */
    private Bitmap capturedBitmap;
    /**
     * Horizontal halves are for the side-by-side layout and vertical halves for the stacked one.
     * Both variants are kept, so the orientation toggle can rebuild the editor layers without
     * another shot.
     */
    private Bitmap firstPhotoHorizontal;
    private Bitmap secondPhotoHorizontal;
    private Bitmap firstPhotoVertical;
    private Bitmap secondPhotoVertical;
    /**
     * Edit bases copied in mode 3. Each slider change starts again from these unedited pixels, so
     * repeated moves do not stack their effects.
     */
    private Bitmap editedFirstHorizontal;
    private Bitmap editedSecondHorizontal;
    private Bitmap editedFirstVertical;
    private Bitmap editedSecondVertical;
    private InterstitialAd interstitialAd;
    Handler handler;
    Runnable hideFocusRunnable;

    /**
     * Mode last applied by setCaptureMode: 0 menu, 1 awaiting first shot, 2 awaiting second shot,
     * 3 editing. Back navigation steps down from it.
     */
    private int captureStep;
    private int photoCount;
    private boolean windowFocused;
    /**
     * Armed 200 ms after the shutter fires. onPreviewFrame consumes one frame and clears the flag,
     * so one press yields one photo.
     */
    private boolean awaitingFrame;
    /**
     * Polled once a second by the countdown thread; set by the back key and by onPause to stop a
     * pending timed shot.
     */
    private boolean countdownCancelled;
    /**
     * Marks that the pending request-1 result is a gallery pick.
     */
    private boolean pickingFromGallery;
    /**
     * Preview size in pixels, computed in surfaceCreated. It sizes the surface and R.id.screen and
     * gives the crop aspect ratio.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Rows at the bottom of the preview that the 120 dp bottom bar covers. It starts at 120 dp and
     * is recomputed in surfaceCreated. Frame halves leave these rows out, and the saved screen is
     * this much shorter than the preview.
     */
    int bottomBarHeight = dpToPx(120);
    private String captionText = "";

    /**
     * One shared 1 s debounce for the capture, gallery and camera-swap buttons, so tapping any of
     * them blocks all three for a second.
     */
    long lastClickTime;
    /**
     * Switched off while a side switch sets the sliders in code, so those setProgress calls
     * neither re-render nor overwrite the other side's stored values.
     */
    boolean updatesEnabled = true;
    boolean rateDialogShown = false;
    /**
     * Camera id opened by Camera.open(int). The facing constants double as ids: 0 for back, 1 for
     * front.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Delay before a timed shot: 0, 3000, 5000 or 10000 ms.
     */
    int timerDelayMs;
    /**
     * Written by the countdown thread and read on the UI thread to show the seconds left.
     */
    int countdownElapsedMs;
    private File lastSavedFile;
    /**
     * Uses the system display density, so it works in field initializers before the activity has
     * resources. The result is truncated: 120 dp at density 2.75 gives 330 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Multiplies R, G and B by contrastVal and adds brightnessVal (in 0..255 channel units) to
     * each; alpha passes through. For example, with 1.2 and 1.0 a red value of 100 becomes 121.
     * The source bitmap is left as is, and the result has the same size and config.
     */
    public static Bitmap applyContrastBrightness(Bitmap source, float contrastVal, float brightnessVal) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                contrastVal, 0, 0, 0, brightnessVal,
                0, contrastVal, 0, 0, brightnessVal,
                0, 0, contrastVal, 0, brightnessVal,
                0, 0, 0, 1, 0
        });
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    /**
     * preScale puts the mirror before the rotation. createBitmap then returns the bounding box of
     * the transformed image, so 90 degrees swaps width and height, and filtering smooths the
     * result.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle, boolean flipH) {
        Matrix matrix = new Matrix();
        if (flipH) matrix.preScale(-1, 1);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Saturation is a percentage: 0 gives grey, 100 leaves colours as they are, and higher values
     * boost them. The source is recycled, so callers must pass a bitmap they no longer need;
     * applyEdits passes an intermediate, which keeps its base copies intact.
     */
    public static Bitmap applySaturation(Bitmap source, int saturationVal) {
        Bitmap resultBmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturationVal / 100f);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(source, 0, 0, paint);
        source.recycle();
        return resultBmp;
    }

    public static Bitmap captureView(View view) {
        // The size comes from the view's layout params, not its measured size. The view therefore
        // needs explicit pixel params, which surfaceCreated sets on R.id.screen.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return returnedBitmap;
    }

    private void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Shots are cut from preview frames, so the flash is driven as a steady torch. The torch is on
     * only when enable is true, the flash button is visible and its tag is "1"; any other case
     * turns it off.
     */
    private void setFlashEnabled(boolean enable) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode((flashButton.getVisibility() == View.VISIBLE && enable) && flashButton.getTag().toString().equals("1") ? "torch" : "off");
        camera.setParameters(parameters);
        if (enable) {
            camera.startPreview();
        } else {
            // After a shot, the preview restarts a second later. The null check covers a camera
            // released in the meantime, for example by onPause.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (camera != null)
                        camera.startPreview();
                }
            }, 1000);
        }
    }

    /**
     * Hides the save screen and shows the capture controls, then opens the default camera and
     * attaches the surface and frame callback. Errors are swallowed. The preview itself is started
     * by surfaceCreated, which setCaptureMode(1) calls next.
     */
    private void showCaptureUi() {
        findViewById(R.id.imageView_vack_bottom).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_save).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageView_save).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageView_cameracapture).setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        timerButton.setVisibility(View.VISIBLE);
        orientationButton.setVisibility(View.VISIBLE);
        if (Camera.getNumberOfCameras() > 1)
            findViewById(R.id.imageView_swapCamera).setVisibility(View.VISIBLE);
        try {
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(this);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the views for one mode. An unknown mode is treated as 0 and stored as 0.
     */
    private void setCaptureMode(int mode) {
        switch (mode) {
            case 0:
            default:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                editorView.clearLayers();
                editorView.setVisibility(View.INVISIBLE);
                findViewById(R.id.menu).setVisibility(View.VISIBLE);
                mode = 0;
                break;
            case 1:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Returns to the back camera by clicking the swap button. That click goes through
                // the swap listener's 1 s debounce.
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    findViewById(R.id.imageView_swapCamera).callOnClick();
                // Drops the previous pair, so an orientation toggle during the new capture has no
                // stale halves to re-add.
                firstPhotoHorizontal = null;
                secondPhotoHorizontal = null;
                firstPhotoVertical = null;
                secondPhotoVertical = null;
                findViewById(R.id.imageView_first_photo).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_second_photo).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                galleryLeftView.setVisibility(View.INVISIBLE);
                galleryRightView.setVisibility(View.INVISIBLE);
                editorView.setVisibility(View.INVISIBLE);
                editorView.clearLayers();
                findViewById(R.id.imageView_gallerybtn).setVisibility(View.VISIBLE);
                if (Camera.getNumberOfCameras() > 1)
                    findViewById(R.id.imageView_swapCamera).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_cameracapture).setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                timerButton.setVisibility(View.VISIBLE);
                orientationButton.setVisibility(View.VISIBLE);
                showCaptureUi();
                // Binds, sizes and starts the preview on the camera that showCaptureUi just
                // opened.
                surfaceCreated(surfaceHolder);
                break;
            case 2:
                // Once the first half exists, the orientation toggle is hidden, fixing the split
                // direction for the second shot.
                orientationButton.setVisibility(View.GONE);
                break;
            case 3:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Starting slider values feed applyEdits as follows: brightness 100 gives a
                // channel factor of 1.0, saturation 50 gives (50+40)/100 = 0.9, and contrast 100
                // gives a colour saturation of 1.0.
                brightnessBar.setProgress(100);
                leftBrightness = 100;
                rightBrightness = 100;
                contrastBar.setProgress(100);
                leftContrast = 100;
                rightContrast = 100;
                leftSaturation = 50;
                rightSaturation = 50;
                saturationBar.setProgress(50);
                // Needs all four halves to be non-null. Both the camera path and the gallery path
                // set them before entering mode 3.
                editedFirstHorizontal = firstPhotoHorizontal.copy(firstPhotoHorizontal.getConfig(), true);
                editedSecondHorizontal = secondPhotoHorizontal.copy(secondPhotoHorizontal.getConfig(), true);
                editedFirstVertical = firstPhotoVertical.copy(firstPhotoVertical.getConfig(), true);
                editedSecondVertical = secondPhotoVertical.copy(secondPhotoVertical.getConfig(), true);
                editorView.setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_vack_bottom).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_save).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_save).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_cameracapture).setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.GONE);
                timerButton.setVisibility(View.GONE);
                orientationButton.setVisibility(View.GONE);
                findViewById(R.id.imageView_swapCamera).setVisibility(View.INVISIBLE);
                editorView.finalizeLayers();
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                firstPhotoView.setVisibility(View.INVISIBLE);
                secondPhotoView.setVisibility(View.INVISIBLE);
                findViewById(R.id.screen).setDrawingCacheEnabled(true);
                findViewById(R.id.screen).setDrawingCacheEnabled(false);
                photoCount++;
                if (photoCount == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!captionText.trim().equals("")) {
                            }
                        }
                    }, 1000);
                }
                // When the first half did not come from the gallery, builds a bitmap holding just
                // the filled part of that half and shows it in galleryLeftView. For a 1080x1800
                // side-by-side half that is a 540x1800 copy of its left side. The copy also
                // replaces the left edit base, so later left-side edits land on this view.
                if (galleryLeftView.getVisibility() != View.VISIBLE) {
                    if (orientationButton.getTag().toString().equals("0")) {
                        editedFirstHorizontal = Bitmap.createBitmap(firstPhotoHorizontal.getWidth() / 2, firstPhotoHorizontal.getHeight(), firstPhotoHorizontal.getConfig());
                        new Canvas(editedFirstHorizontal).drawBitmap(firstPhotoHorizontal, 0, 0, null);
                        galleryLeftView.setImageBitmap(editedFirstHorizontal);
                    } else {
                        editedFirstVertical = Bitmap.createBitmap(firstPhotoVertical.getWidth(), firstPhotoVertical.getHeight() / 2, firstPhotoVertical.getConfig());
                        new Canvas(editedFirstVertical).drawBitmap(firstPhotoVertical, 0, 0, null);
                        galleryLeftView.setImageBitmap(editedFirstVertical);
                    }
                    galleryLeftView.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                findViewById(R.id.imageView_vack_bottom).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_save).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_save).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_cameracapture).setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.GONE);
                timerButton.setVisibility(View.GONE);
                orientationButton.setVisibility(View.GONE);
                findViewById(R.id.imageView_swapCamera).setVisibility(View.INVISIBLE);
                editorView.finalizeLayers();
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                findViewById(R.id.screen).setDrawingCacheEnabled(true);
                // Keeps a drawing-cache snapshot of the whole screen view; the cache is switched
                // off again right after the copy.
                screenBitmap = Bitmap.createBitmap(findViewById(R.id.screen).getDrawingCache());
                findViewById(R.id.screen).setDrawingCacheEnabled(false);
                photoCount++;
                if (photoCount == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!captionText.trim().equals("")) {
                            }
                        }
                    }, 1000);
                }
                break;
        }
        // Record the mode only after its views are set, so back navigation and onPreviewFrame see
        // the new step.
        captureStep = mode;
    }

    /**
     * Request code 1 matches onRequestPermissionsResult, which opens the camera and enters capture
     * mode once everything is granted.
     */
    private boolean checkCameraPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> perms = new ArrayList<>();
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.CAMERA);
        if (perms.isEmpty())
            return true;
        ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 1);
        return false;
    }

    /**
     * Request code 2 makes the permission callback open the creations screen after a grant.
     */
    private boolean checkStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> perms = new ArrayList<>();
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perms.isEmpty())
            return true;
        ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 2);
        return false;
    }

    /**
     * Reports flash only for the back camera, and only when it lists FLASH_MODE_ON; with no camera
     * or no flash modes it returns false.
     */
    private boolean hasFlashSupport() {
        if (camera == null)
            return false;
        Camera.Parameters params = camera.getParameters();
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null)
            return false;
        for (String flashMode : supportedFlashModes)
            if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode) && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return true;
        return false;
    }

    /**
     * Builds the four-choice timer dialog. The selected row index is kept as a string in
     * timerButton's tag, which the adapter reads to mark the current choice.
     */
    private void showTimerDialog() {
        timerLabels = new ArrayList<>();
        timerLabels.add("Off");
        timerLabels.add("3 Second");
        timerLabels.add("5 Second");
        timerLabels.add("10 Second");

        final Dialog dialog = new Dialog(SplitCamera_Main.this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.popup_timer);
        RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.rc1);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(SplitCamera_Main.this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        TimerAdapter adapter = new TimerAdapter(new TimerSelectListener() {
            public void onTimerSelected(int position) {
                // Tapping the current choice does nothing and leaves the dialog open.
                if (timerButton.getTag().toString().equals("" + position)) return;
                dialog.dismiss();
                timerDelayMs = 0;
                if (position == 1)
                    timerDelayMs = 3000;
                else if (position == 2)
                    timerDelayMs = 5000;
                else if (position == 3)
                    timerDelayMs = 10000;
                timerButton.setTag("" + position);
            }
        });
        rv.setAdapter(adapter);
        dialog.show();
    }
    /**
     * Repeats every day from 09:00:00 today. If that time has already passed, AlarmManager fires
     * the first alarm right away. The PendingIntent has a fixed request code and
     * FLAG_UPDATE_CURRENT, so each onCreate replaces the same alarm instead of adding another.
     */
    private void scheduleDailyNotification() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("noti", true);
        ed.commit();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(this, SplitCamera_Notification.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    interface TimerSelectListener {
        void onTimerSelected(int index);
    }

    /**
     * Row labels come from timerLabels, and the check icon compares each position with
     * timerButton's tag. After a click, notifyDataSetChanged redraws every row, so the mark moves
     * to the new choice.
     */
    private class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {
        TimerSelectListener timerListener;
        public TimerAdapter(TimerSelectListener listener) {
            timerListener = listener;
        }
        @Override
        public int getItemCount() {
            return timerLabels.size();
        }
        @Override
        public void onBindViewHolder(TimerViewHolder holder, final int position) {
            holder.labelView.setText(timerLabels.get(position));
            holder.checkIcon.setImageResource(timerButton.getTag().toString().equals("" + position) ? R.drawable.select : R.drawable.unselect);
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timerListener.onTimerSelected(position);
                    notifyDataSetChanged();
                }
            });
        }
        @Override
        public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TimerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_timer, null));
        }
        private class TimerViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rowLayout;
            TextView labelView;
            ImageView checkIcon;

            public TimerViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.rl1);
                labelView = itemView.findViewById(R.id.tv1);
                checkIcon = itemView.findViewById(R.id.img1);
            }
        }
    }
    // Keeps a focus area of the given extent inside the camera's -1000..1000 coordinate range.
    int wrapOffset(int value, int extent) {
        int halfExtent = Math.abs(value) + (extent / 2);
        if (halfExtent > 1000)
            return value > 0 ? 1000 - extent : (extent / 2) - 1000;
        return value - (extent / 2);
    }

    /**
     * Applies three passes to the source: brightnessBar scales the channels by progress/100,
     * saturationBar scales them again by (progress+40)/100, and contrastBar sets the colour
     * saturation as a percentage. Each call returns a new bitmap and leaves the source untouched.
     */
    public Bitmap applyEdits(Bitmap source) {
        return applySaturation(applyContrastBrightness(applyContrastBrightness(source, brightnessBar.getProgress() / 100.0f, 1.0f), (saturationBar.getProgress() + 40) / 100.0f, 1.0f), contrastBar.getProgress());
    }
    /**
     * Maps a point on the surface view into the camera's -1000..1000 area space. A tap at x=540 on
     * a 1080-px-wide view maps to 0, then wrapOffset gives -150, so the square is -150..150.
     */
    Rect buildFocusRect(float xCoord, float yCoord) {
        int centerX = wrapOffset(Float.valueOf((xCoord / surfaceView.getWidth()) * 2000 - 1000).intValue(), focusAreaSize);
        int centerY = wrapOffset(Float.valueOf((yCoord / surfaceView.getHeight()) * 2000 - 1000).intValue(), focusAreaSize);
        return new Rect(centerX, centerY, centerX + focusAreaSize, centerY + focusAreaSize);
    }
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    /**
     * Side of the focus square in camera units, 300 of the 2000-unit range, which is 15% of each
     * axis.
     */
    int focusAreaSize = 300;

    /**
     * Shows the rating prompt until the stored "rate" count reaches 3, and at most once per
     * activity lifetime. Otherwise it asks for exit confirmation.
     */
    public void showExitDialog() {
        if (prefs.getInt("rate", 0) < 3 && !rateDialogShown) {
            final Dialog d = new Dialog(this);
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.popup_rate);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            final ImageView later = (ImageView) d.findViewById(R.id.ivLater);
            final ImageView rateBtn = (ImageView) d.findViewById(R.id.ivRateNow);

            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    rateDialogShown = true;
                    SharedPreferences.Editor ed = prefs.edit();
                    // "Later" adds one to the count, so three postponements stop the prompt.
                    // "Rate" jumps straight to 3 and opens the store listing.
                    if (v == later) {
                        ed.putInt("rate", prefs.getInt("rate", 0) + 1);
                        ed.commit();
                    } else if (v == rateBtn) {
                        ed.putInt("rate", 3);
                        ed.commit();
                        Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(goMarket);
                    }
                }
            };
            later.setOnClickListener(ocl);
            rateBtn.setOnClickListener(ocl);
            d.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.splitcamera_DialogTheme);
            builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Target size of one crop: the preview width by the preview height without the rows under
        // the bottom bar.
        int width = previewWidth;
        final int height = previewHeight - bottomBarHeight;
        // A cancelled pick or crop returns here and leaves all state unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (resultCode != RESULT_OK)
            surfaceCreated(surfaceHolder);
        else if (requestCode == 1) {
            if (pickingFromGallery) {
                pickingFromGallery = false;
                Uri targetUri = data.getData();
                // The picked image reaches the crop screen through a static field. The field is
                // cleared first, so a failed load can be detected below.
                SplitCamera_Crop.currentBitmap = null;
                try {
                    SplitCamera_Crop.currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), targetUri);
                    if (SplitCamera_Crop.currentBitmap == null) throw new IOException("Not an image: " + targetUri);
                    // Orientation is corrected only when the content Uri resolves to a file path.
                    if (ImageUtils.getRealPathFromUri(this, targetUri) != null) {
                        SplitCamera_Crop.currentBitmap = ImageUtils.fixOrientation(this, SplitCamera_Crop.currentBitmap, targetUri);
                    }
                    // Crop aspect is one half of the screen area. With width 1080 and height 1800,
                    // side-by-side gives x=1, y=1800/540≈3.33, while stacked gives x=1080/900=1.2,
                    // y=1.
                    float srH = height;
                    float srW = width;
                    float x = 1, y = srH / (srW / 2);
                    if (orientationButton.getTag().toString().equals("1")) {
                        x = srW / (srH / 2);
                        y = 1;
                    }
                    Intent intent = new Intent(this, SplitCamera_Crop.class);
                    intent.putExtra("x", x);
                    intent.putExtra("y", y);
                    startActivityForResult(intent, 2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (SplitCamera_Crop.currentBitmap == null) {
                    Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 2) {
            // The crop screen leaves its result in the same static field.
            capturedBitmap = SplitCamera_Crop.currentBitmap;
            // The second half came from the gallery, so both layout variants use the same cropped
            // image. An empty bitmap of the content size becomes its editor layer while
            // galleryRightView displays the image.
            if (captureStep == 2) {
                secondPhotoVertical = secondPhotoHorizontal = capturedBitmap;
                Bitmap emptyBitmap = Bitmap.createBitmap(width, height,
                        capturedBitmap.getConfig());
                editorView.addLayer(emptyBitmap, false);
                galleryRightView.setVisibility(View.VISIBLE);
                galleryRightView.setImageBitmap(capturedBitmap);
                editorView.setAlpha(1.0f);
                if (galleryLeftView.getVisibility() == View.VISIBLE) {
                    galleryLeftView.setAlpha(1.0f);
                }
                if (galleryRightView.getVisibility() == View.VISIBLE) {
                    galleryRightView.setAlpha(1.0f);
                }
                setCaptureMode(3);
                findViewById(R.id.imageView_first_photo).setVisibility(View.INVISIBLE);
                findViewById(R.id.imageView_second_photo).setVisibility(View.INVISIBLE);
            } else {
                // The first half came from the gallery, so the split direction is fixed. The image
                // is shown at 50% alpha over the live preview as a guide, and the second shot is
                // awaited.
                orientationButton.setVisibility(View.GONE);
                firstPhotoHorizontal = firstPhotoVertical = capturedBitmap;
                editorView.clearLayers();
                Bitmap emptyBitmap = Bitmap.createBitmap(width, height,
                        capturedBitmap.getConfig());
                editorView.addLayer(emptyBitmap, false);
                galleryLeftView.setVisibility(View.VISIBLE);
                galleryLeftView.setImageBitmap(capturedBitmap);
                galleryLeftView.setAlpha(0.5f);
                editorView.setVisibility(View.VISIBLE);
                setCaptureMode(2);
                findViewById(R.id.imageView_first_photo).setVisibility(View.INVISIBLE);
                findViewById(R.id.imageView_second_photo).setVisibility(View.VISIBLE);
            }
            // Same white flash as a camera shot: it fades over 200 ms and hides itself at the end.
            final ImageView flash = (ImageView) findViewById(R.id.flash);
            flash.setVisibility(View.VISIBLE);
            flash.clearAnimation();
            flash.startAnimation(flashAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        if (timerText.getVisibility() == View.VISIBLE) {
            countdownCancelled = true;
            return;
        }
        if (editLayout.getVisibility() == View.VISIBLE) {
            closeEditButton.callOnClick();
            return;
        }
        if (findViewById(R.id.menu).getVisibility() == View.VISIBLE) {
            showExitDialog();
            return;
        }
        if (findViewById(R.id.layout_save).getVisibility() == View.VISIBLE) {
            setCaptureMode(1);
        } else if (captureStep == 2) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without capture second photo?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (captureStep > 0) {
                        setCaptureMode(captureStep - 1);
                    } else {
                        showExitDialog();
                    }
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
        } else if (captureStep > 0) {
            setCaptureMode(captureStep - 1);
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        setContentView(R.layout.splitcamera_main);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.splitcamera_animation_shake);
        findViewById(R.id.tip).setVisibility(View.INVISIBLE);
        moreButton = (ImageView) findViewById(R.id.imageView_more);
        startButton = (ImageView) findViewById(R.id.imageView_start);
        myWorkButton = (ImageView) findViewById(R.id.imageView_mywork);
        firstPhotoView = (ImageView) findViewById(R.id.imageView_first_photo);
        secondPhotoView = (ImageView) findViewById(R.id.imageView_second_photo);
        flashButton = (ImageView) findViewById(R.id.imgFlash);
        timerButton = (ImageView) findViewById(R.id.imgTimer);
        timerText = (TextView) findViewById(R.id.txtTimer);
        orientationButton = (ImageView) findViewById(R.id.imgOrientation);
        topTouchView = (ImageView) findViewById(R.id.imgTop);
        tapFocusView = (ImageView) findViewById(R.id.imgTap);
        saveLayout = (RelativeLayout) findViewById(R.id.layout_save);
        editLayout = (RelativeLayout) findViewById(R.id.layoutEdit);
        editButton = (ImageView) findViewById(R.id.imageViewEdit);
        brightnessBar = (SeekBar) findViewById(R.id.sbBrightness);
        contrastBar = (SeekBar) findViewById(R.id.sbContrast);
        saturationBar = (SeekBar) findViewById(R.id.sbSaturation);
        closeEditButton = (ImageView) findViewById(R.id.imgCloseEdit);
        checkLayout = (LinearLayout) findViewById(R.id.llCheck);
        leftCheckFrame = (FrameLayout) findViewById(R.id.flCheckL);
        checkLeftIcon = (ImageView) findViewById(R.id.imgCheckL);
        rightCheckFrame = (FrameLayout) findViewById(R.id.flCheckR);
        checkRightIcon = (ImageView) findViewById(R.id.imgCheckR);
        galleryLayout = (LinearLayout) findViewById(R.id.llGal);
        galleryLeftView = (ImageView) findViewById(R.id.imgGalL);
        galleryRightView = (ImageView) findViewById(R.id.imgGalR);

        prefs = getSharedPreferences("camchkpref", MODE_PRIVATE);

        SharedPreferences.Editor ed;
        // The first launch stores "camprval" as back, and every later launch stores front. The
        // swap button rewrites the value, and onPreviewFrame reads it to choose the front-camera
        // rotation.
        if (prefs.getString("isfirst", "no").equalsIgnoreCase("no")) {
            ed = prefs.edit();
            ed.putString("isfirst", "yes");
            ed.putString("camprval", "back");
            ed.commit();
        } else {
            ed = prefs.edit();
            ed.putString("camprval", "front");
            ed.commit();
        }
        // fillAfter keeps the flash view transparent after the fade, and the listener hides it at
        // the end.
        flashAnimation = new AlphaAnimation(1.0f, 0.0f);
        flashAnimation.setDuration(200);
        flashAnimation.setFillAfter(true);
        flashAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        });
        // Makes the button square by copying its current height into its width on each global
        // layout pass.
        startButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startButton.getLayoutParams().width = startButton.getHeight();
            }
        });
        myWorkButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                myWorkButton.getLayoutParams().width = myWorkButton.getHeight();
            }
        });
        shutterSound = MediaPlayer.create(this, R.raw.cam_click);

        // Shutter button. It either fires at once or runs a background countdown that ticks once a
        // second.
        findViewById(R.id.imageView_cameracapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                else
                    lastClickTime = SystemClock.elapsedRealtime();
                // Disables every capture control for the countdown and clears any stale cancel
                // left by onPause, so the new countdown isn't aborted straight away.
                if (timerDelayMs != 0) {
                    findViewById(R.id.imageView_cameracapture).setEnabled(false);
                    findViewById(R.id.imageView_gallerybtn).setEnabled(false);
                    findViewById(R.id.imageView_swapCamera).setEnabled(false);
                    flashButton.setEnabled(false);
                    timerButton.setEnabled(false);
                    orientationButton.setEnabled(false);
                    countdownCancelled = false;

                    timerText.setVisibility(View.VISIBLE);
                    timerText.setText("" + timerDelayMs / 1000);

                    new Thread(new Runnable() {
                        public void run() {
                            countdownElapsedMs = 0;

                            // Cancellation is checked once per tick, so a back press takes effect
                            // within about a second. With a 3000 ms delay the display goes 3, 2,
                            // 1, 0, and the shot fires about 3 s after the tap.
                            while (true) {
                                if (countdownCancelled) {
                                    countdownCancelled = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timerText.setVisibility(View.GONE);
                                            findViewById(R.id.imageView_cameracapture).setEnabled(true);
                                            findViewById(R.id.imageView_gallerybtn).setEnabled(true);
                                            findViewById(R.id.imageView_swapCamera).setEnabled(true);
                                            flashButton.setEnabled(true);
                                            timerButton.setEnabled(true);
                                            orientationButton.setEnabled(true);
                                        }
                                    });
                                    break;
                                }
                                if (countdownElapsedMs < timerDelayMs) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    countdownElapsedMs += 1000;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timerText.setText("" + (timerDelayMs - countdownElapsedMs) / 1000);
                                        }
                                    });
                                } else {
                                    // Torch, sound and re-enabling happen together, then the frame
                                    // grab is armed 200 ms later.
                                    setFlashEnabled(true);
                                    shutterSound.seekTo(0);
                                    shutterSound.start();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timerText.setVisibility(View.GONE);
                                            findViewById(R.id.imageView_cameracapture).setEnabled(true);
                                            findViewById(R.id.imageView_gallerybtn).setEnabled(true);
                                            findViewById(R.id.imageView_swapCamera).setEnabled(true);
                                            flashButton.setEnabled(true);
                                            timerButton.setEnabled(true);
                                            orientationButton.setEnabled(true);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    awaitingFrame = true;
                                                }
                                            }, 200);
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    }).start();
                } else {
                    // Without a timer, the torch and shutter sound start now, and the next preview
                    // frame after 200 ms becomes the photo.
                    setFlashEnabled(true);
                    shutterSound.seekTo(0);
                    shutterSound.start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            awaitingFrame = true;
                        }
                    }, 200);
                }
            }
        });

        // Overflow popup with four entries: share, rate, privacy policy and more apps. Each entry
        // dismisses the popup before acting.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupWindow popup = new PopupWindow(SplitCamera_Main.this);
                popup.setBackgroundDrawable(new BitmapDrawable());

                View popupView = getLayoutInflater().inflate(R.layout.splitcamera_more_options, null);
                popup.setContentView(popupView);

                LinearLayout layoutShare = popupView.findViewById(R.id.layout_shareApp);
                LinearLayout layoutRate = popupView.findViewById(R.id.layout_rateApp);
                LinearLayout layoutPrivacyPolicy = popupView.findViewById(R.id.layout_privacyPolicy);
                LinearLayout layoutMoreApp = popupView.findViewById(R.id.layout_moreApp);
                layoutMoreApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample Apps")));
                    }
                });
                layoutShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, "Try this awesome application " + getResources().getString(R.string.splitcamera_app_name) + ". Click the link to download now\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(share, "Share using"));
                        popup.dismiss();
                    }
                });
                layoutRate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();

                        final Dialog dialog = new Dialog(SplitCamera_Main.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_rate);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        // This copy of the rating dialog has no "Later" button and doesn't touch
                        // the stored "rate" count.
                        dialog.findViewById(R.id.ivLater).setVisibility(View.GONE);
                        dialog.findViewById(R.id.ivRateNow).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        });
                        dialog.show();
                    }
                });
                layoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        startActivity(new Intent(SplitCamera_Main.this, SplitCamera_Policy.class));
                    }
                });

                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                popup.showAsDropDown(v, 0, 20);
            }
        });

        findViewById(R.id.imageView_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 6+, a missing permission stops here; capture mode is entered from the
                // permission callback instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (!checkCameraPermissions())
                        return;
                setCaptureMode(1);
            }
        });
        findViewById(R.id.imageView_mywork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (!checkStoragePermission())
                        return;
                openActivity(SplitCamera_Creations.class);
            }
        });

        findViewById(R.id.imageView_start).setAnimation(shakeAnimation);
        findViewById(R.id.imageView_mywork).setAnimation(shakeAnimation);

        // The menu consumes every touch, so the camera controls beneath it can't be reached.
        findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        findViewById(R.id.imageView_vack_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCaptureMode(1);
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimerDialog();
            }
        });
        // Toggles between side-by-side (tag "0") and stacked (tag "1"). It swaps the guide
        // drawables, rebuilds the editor layers from the stored halves for the new layout, and
        // splits the gallery views evenly along the new axis.
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout.LayoutParams layoutParams;
                if (orientationButton.getTag().toString().equals("0")) {
                    orientationButton.setTag("1");
                    orientationButton.setImageResource(R.drawable.ic_vertical);
                    firstPhotoView.setImageResource(R.drawable.obfp_b);
                    secondPhotoView.setImageResource(R.drawable.obsp_b);
                    editorView.clearLayers();
                    if (firstPhotoVertical != null) {
                        editorView.addPhoto(firstPhotoVertical);
                    }
                    if (secondPhotoVertical != null) {
                        editorView.addPhoto(secondPhotoVertical);
                    }
                    galleryLayout.setOrientation(LinearLayout.VERTICAL);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0, 1.0f);
                } else {
                    orientationButton.setTag("0");
                    orientationButton.setImageResource(R.drawable.ic_horizontal);
                    firstPhotoView.setImageResource(R.drawable.obfp);
                    secondPhotoView.setImageResource(R.drawable.obsp);
                    editorView.clearLayers();
                    if (firstPhotoHorizontal != null) {
                        editorView.addPhoto(firstPhotoHorizontal);
                    }
                    if (secondPhotoHorizontal != null) {
                        editorView.addPhoto(secondPhotoHorizontal);
                    }
                    galleryLayout.setOrientation(LinearLayout.HORIZONTAL);
                    layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                }
                galleryLeftView.setLayoutParams(layoutParams);
                galleryRightView.setLayoutParams(layoutParams);
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Camera.Parameters params = camera.getParameters();
                String mode;
                // Only flips the tag and icon here; setFlashEnabled reads the tag when the torch
                // is set for the next shot.
                if (flashButton.getTag().toString().equals("0")) {
                    flashButton.setTag("1");
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    mode = Camera.Parameters.FLASH_MODE_ON;
                } else {
                    flashButton.setTag("0");
                    flashButton.setImageResource(R.drawable.ic_flash_off);
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                }
                params.setFlashMode(mode);
            }
        });

        // Must be assigned before setCaptureMode(0) below, which clears its layers.
        editorView = (SplitCamera_EditorView) findViewById(R.id.ibg);

        // Save runs in three stages: render the screen on the UI thread, write the JPEG in the
        // background, then report and move on.
        findViewById(R.id.imageView_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog dialog;

                    protected void onPreExecute() {
                        super.onPreExecute();
                        dialog = new ProgressDialog(SplitCamera_Main.this);
                        dialog.setCancelable(false);
                        dialog.setMessage("Please wait");
                        dialog.show();
                        // The guide overlays are hidden first so they don't appear in the rendered
                        // image, which has to be drawn on the UI thread.
                        firstPhotoView.setVisibility(View.INVISIBLE);
                        secondPhotoView.setVisibility(View.INVISIBLE);
                        screenBitmap = captureView(findViewById(R.id.screen));
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (screenBitmap != null) {
                            // Writes to <external storage>/<app name>/img_<millis>.jpg at JPEG
                            // quality 80, then broadcasts a media scan so the gallery lists the
                            // file.
                            File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + (getResources().getString(R.string.splitcamera_app_name) + "/"));
                            storageDir.mkdirs();

                            lastSavedFile = new File(storageDir, "img_" + System.currentTimeMillis() + ".jpg");
                            try {
                                OutputStream outputStream = new FileOutputStream(lastSavedFile);
                                try {
                                    screenBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                    outputStream.flush();
                                    outputStream.close();
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(lastSavedFile);
                                    mediaScanIntent.setData(contentUri);
                                    sendBroadcast(mediaScanIntent);
                                } catch (FileNotFoundException e) {
                                    screenBitmap = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    screenBitmap = null;
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                screenBitmap = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        dialog.dismiss();
                        // On success, opens the share screen at position 0 and shows the
                        // interstitial if one has loaded. It then returns to the menu after 2 s,
                        // once the share screen is in front.
                        if (screenBitmap != null) {
                            CameraState.enabled = true;
                            Toast.makeText(SplitCamera_Main.this, getString(R.string.splitcamera_saved), Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(SplitCamera_Main.this, SplitCamera_Share.class).putExtra("position", 0));
                            if (interstitialAd.isLoaded())
                                interstitialAd.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setCaptureMode(0);
                                }
                            }, 2000);
                        } else
                            Toast.makeText(SplitCamera_Main.this, "Try again", Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }
        });
        // Debounced, then starts a gallery pick as request 1. pickingFromGallery lets
        // onActivityResult accept the result.
        findViewById(R.id.imageView_gallerybtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                else
                    lastClickTime = SystemClock.elapsedRealtime();
                pickingFromGallery = true;
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        ImageView swapCameraButton = (ImageView) findViewById(R.id.imageView_swapCamera);
        // With one camera the swap button is hidden and gets no listener.
        if (Camera.getNumberOfCameras() == 1)
            swapCameraButton.setVisibility(View.INVISIBLE);
        else
            swapCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                        return;
                    else
                        lastClickTime = SystemClock.elapsedRealtime();
                    // The frame callback is removed before the camera is stopped and released, so
                    // no frame arrives for a released camera.
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    SharedPreferences.Editor ed;
                    // Toggles the facing and records it in "camprval". Switching back also sets a
                    // "back" flag in the "campref" file the first time; both branches end on the
                    // back camera.
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        ed = prefs.edit();
                        ed.putString("camprval", "front");
                        ed.commit();
                    } else {
                        SharedPreferences sp = getSharedPreferences("campref", MODE_PRIVATE);
                        if (sp.getString("back", "false").equalsIgnoreCase("false")) {
                            ed = sp.edit();
                            ed.putString("back", "true");
                            ed.commit();
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            ed = prefs.edit();
                            ed.putString("camprval", "back");
                            ed.commit();
                        } else {
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            ed = prefs.edit();
                            ed.putString("camprval", "back");
                            ed.commit();
                        }
                    }
                    // If opening fails, camera stays null and surfaceCreated skips all preview
                    // work.
                    try {
                        camera = Camera.open(cameraFacing);
                    } catch (Exception e) {
                    }
                    surfaceCreated(surfaceHolder);
                    flashButton.setVisibility(hasFlashSupport() ? View.VISIBLE : View.GONE);
                }
            });

        surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the screen awake while the menu view is attached.
        findViewById(R.id.menu).setKeepScreenOn(true);
        setCaptureMode(0);

        View.OnClickListener openCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the edit panel lays the two check frames along the split axis, so each
                // covers one half. The visible check icon marks which side the sliders edit.
                if (v == editButton) {
                    saveLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    checkLayout.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params;
                    if (orientationButton.getTag().toString().equals("1")) {
                        checkLayout.setOrientation(LinearLayout.VERTICAL);
                        params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    } else {
                        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
                        params = new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    }
                    leftCheckFrame.setLayoutParams(params);
                    rightCheckFrame.setLayoutParams(params);
                } else if (v == closeEditButton) {
                    editLayout.setVisibility(View.GONE);
                    saveLayout.setVisibility(View.VISIBLE);
                    checkLayout.setVisibility(View.GONE);
                }
            }
        };
        editButton.setOnClickListener(openCloseListener);
        closeEditButton.setOnClickListener(openCloseListener);

        SeekBar.OnSeekBarChangeListener listener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Skips the updates triggered when a side switch loads stored values into
                        // the sliders.
                        if (!updatesEnabled) return;

                        // The worker thread immediately posts back to the UI thread, so the bitmap
                        // work and the layer changes run on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The orientation tag picks which base to use (stacked or
                                        // side-by-side), and the check icon picks the side. The
                                        // gallery view's visibility then decides whether the
                                        // result replaces an editor layer or the gallery image.
                                        if (orientationButton.getTag().toString().equals("1")) {
                                            if (checkLeftIcon.getVisibility() == View.VISIBLE) {
                                                if (galleryLeftView.getVisibility() != View.VISIBLE) {
                                                    editorView.layers.get(0).bitmap = applyEdits(editedFirstVertical);
                                                } else {
                                                    galleryLeftView.setImageBitmap(applyEdits(editedFirstVertical));
                                                }
                                            } else {
                                                if (galleryRightView.getVisibility() != View.VISIBLE) {
                                                    editorView.layers.get(1).bitmap = applyEdits(editedSecondVertical);
                                                } else {
                                                    galleryRightView.setImageBitmap(applyEdits(editedSecondVertical));
                                                }
                                            }
                                        } else {
                                            if (checkLeftIcon.getVisibility() == View.VISIBLE) {
                                                if (galleryLeftView.getVisibility() != View.VISIBLE) {
                                                    editorView.layers.get(0).bitmap = applyEdits(editedFirstHorizontal);
                                                } else {
                                                    galleryLeftView.setImageBitmap(applyEdits(editedFirstHorizontal));
                                                }
                                            } else {
                                                if (galleryRightView.getVisibility() != View.VISIBLE) {
                                                    editorView.layers.get(1).bitmap = applyEdits(editedSecondHorizontal);
                                                } else {
                                                    galleryRightView.setImageBitmap(applyEdits(editedSecondHorizontal));
                                                }
                                            }
                                        }
                                        editorView.invalidate();
                                    }
                                });
                            }
                        }).start();
                        // Stores the slider values for the active side, so switching sides and
                        // back restores them.
                        if (checkLeftIcon.getVisibility() == View.VISIBLE) {
                            leftBrightness = brightnessBar.getProgress();
                            leftContrast = contrastBar.getProgress();
                            leftSaturation = saturationBar.getProgress();
                        } else {
                            rightBrightness = brightnessBar.getProgress();
                            rightContrast = contrastBar.getProgress();
                            rightSaturation = saturationBar.getProgress();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
        brightnessBar.setOnSeekBarChangeListener(listener);
        contrastBar.setOnSeekBarChangeListener(listener);
        saturationBar.setOnSeekBarChangeListener(listener);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down, selects the touched side and loads its values into the sliders
                // with updates switched off. Returning false lets the touch carry on.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updatesEnabled = false;
                    if (v == leftCheckFrame) {
                        checkLeftIcon.setVisibility(View.VISIBLE);
                        checkRightIcon.setVisibility(View.GONE);
                        brightnessBar.setProgress(leftBrightness);
                        contrastBar.setProgress(leftContrast);
                        saturationBar.setProgress(leftSaturation);
                    } else {
                        checkLeftIcon.setVisibility(View.GONE);
                        checkRightIcon.setVisibility(View.VISIBLE);
                        brightnessBar.setProgress(rightBrightness);
                        contrastBar.setProgress(rightContrast);
                        saturationBar.setProgress(rightSaturation);
                    }
                    updatesEnabled = true;
                }
                return false;
            }
        };
        leftCheckFrame.setOnTouchListener(touchListener);
        rightCheckFrame.setOnTouchListener(touchListener);

        handler = new Handler();
        // Hides the tap-focus marker; surfaceCreated's touch listener posts this 3 s after each
        // tap and cancels any earlier one first.
        hideFocusRunnable = new Runnable() {
            @Override
            public void run() {
                tapFocusView.setVisibility(View.GONE);
            }
        };
        // Runs on every create; the alarm is replaced, not duplicated, because its PendingIntent
        // matches.
        scheduleDailyNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera and the shutter player when the activity is destroyed.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (shutterSound != null)
            shutterSound.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key, so it has no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A timed shot does not survive a pause. The camera is released here and reopened in
        // onResume.
        countdownCancelled = true;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (!awaitingFrame) return;
        awaitingFrame = false;

        Camera.Parameters parameters = camera.getParameters();
        // Preview sizes are reported in the sensor's landscape form. The frame goes NV21 to JPEG
        // at quality 100, then to a Bitmap.
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            capturedBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        } else {
            // In portrait, back-camera frames are turned 90 degrees. Front-camera frames are
            // mirrored as well, with the exact steps chosen by the stored "camprval".
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                capturedBitmap = rotateBitmap(BitmapFactory
                        .decodeByteArray(baos.toByteArray(), 0, baos.size(),
                                decodeOptions), 90, false);
            } else {
                if (prefs.getString("camprval", "back").equalsIgnoreCase(
                        "back")) {
                    capturedBitmap = rotateBitmap(BitmapFactory.decodeByteArray(
                            baos.toByteArray(), 0, baos.size(), decodeOptions), 90, true);
                    capturedBitmap = rotateBitmap(capturedBitmap, 180, true);
                } else {
                    capturedBitmap = BitmapFactory.decodeByteArray(
                            baos.toByteArray(), 0, baos.size(), decodeOptions);
                    capturedBitmap = rotateBitmap(capturedBitmap, 90, true);
                }
            }
        }
        // Scaled without filtering to the surface size, so frame pixels line up with the on-screen
        // preview and bottomBarHeight.
        if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
            capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, surfaceView.getWidth(), surfaceView.getHeight(), false);
        }
        ((ImageView) findViewById(R.id.imageView)).setImageDrawable(new BitmapDrawable(getResources(), capturedBitmap));

        // Second shot, using content height h = height - bottomBarHeight. The side-by-side half
        // gets columns W/2..W of rows 0..h, and the stacked half gets rows h/2..h; both keep their
        // positions in W x h bitmaps, and everything else stays empty. With W=1080, H=1920 and a
        // 200-px bar, that is columns 540..1079 and rows 860..1719.
        if (captureStep == 2) {
            Bitmap horizontalHalf = Bitmap.createBitmap(capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight), capturedBitmap.getConfig());
            secondPhotoVertical = Bitmap.createBitmap(capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight), capturedBitmap.getConfig());
            int[] pixels = new int[(capturedBitmap.getWidth() * capturedBitmap.getHeight())];
            capturedBitmap.getPixels(pixels, 0, capturedBitmap.getWidth(), capturedBitmap.getWidth() / 2, 0, capturedBitmap.getWidth() / 2, capturedBitmap.getHeight() - bottomBarHeight);
            horizontalHalf.setPixels(pixels, 0, capturedBitmap.getWidth(), capturedBitmap.getWidth() / 2, 0, capturedBitmap.getWidth() / 2, capturedBitmap.getHeight() - bottomBarHeight);
            capturedBitmap.getPixels(pixels, 0, capturedBitmap.getWidth(), 0, (capturedBitmap.getHeight() - bottomBarHeight) / 2, capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight) / 2);
            secondPhotoVertical.setPixels(pixels, 0, capturedBitmap.getWidth(), 0, (capturedBitmap.getHeight() - bottomBarHeight) / 2, capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight) / 2);
            secondPhotoHorizontal = horizontalHalf;
            // The editor gets the variant for the current layout; the other is kept for later
            // toggling. Full opacity is restored before moving to mode 3.
            editorView.addPhoto(orientationButton.getTag().toString().equals("0") ? horizontalHalf : secondPhotoVertical);
            editorView.setAlpha(1.0f);
            if (galleryLeftView.getVisibility() == View.VISIBLE) {
                galleryLeftView.setAlpha(1.0f);
            }
            if (galleryRightView.getVisibility() == View.VISIBLE) {
                galleryRightView.setAlpha(1.0f);
            }
            setCaptureMode(3);
            findViewById(R.id.imageView_first_photo).setVisibility(View.INVISIBLE);
            findViewById(R.id.imageView_second_photo).setVisibility(View.INVISIBLE);
        } else {
            // First shot: columns 0..W/2 for side-by-side and rows 0..h/2 for stacked, in the same
            // W x h bitmaps.
            editorView.clearLayers();
            Bitmap horizontalHalf = Bitmap.createBitmap(capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight), capturedBitmap.getConfig());
            firstPhotoVertical = Bitmap.createBitmap(capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight), capturedBitmap.getConfig());
            int[] pixels = new int[(capturedBitmap.getWidth() * capturedBitmap.getHeight())];
            capturedBitmap.getPixels(pixels, 0, capturedBitmap.getWidth(), 0, 0, capturedBitmap.getWidth() / 2, capturedBitmap.getHeight() - bottomBarHeight);
            horizontalHalf.setPixels(pixels, 0, capturedBitmap.getWidth(), 0, 0, capturedBitmap.getWidth() / 2, capturedBitmap.getHeight() - bottomBarHeight);
            capturedBitmap.getPixels(pixels, 0, capturedBitmap.getWidth(), 0, 0, capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight) / 2);
            firstPhotoVertical.setPixels(pixels, 0, capturedBitmap.getWidth(), 0, 0, capturedBitmap.getWidth(), (capturedBitmap.getHeight() - bottomBarHeight) / 2);
            firstPhotoHorizontal = horizontalHalf;
            if (orientationButton.getTag().toString().equals("0")) {
                editorView.addLayer(firstPhotoHorizontal, false);
            } else {
                editorView.addLayer(firstPhotoVertical, false);
            }
            // At 50% alpha the first half stays over the live preview as an alignment guide for
            // the second shot.
            editorView.setAlpha(0.5f);
            editorView.setVisibility(View.VISIBLE);
            setCaptureMode(2);
            findViewById(R.id.imageView_first_photo).setVisibility(View.INVISIBLE);
            findViewById(R.id.imageView_second_photo).setVisibility(View.VISIBLE);
        }
        final ImageView flash = (ImageView) findViewById(R.id.flash);
        flash.setVisibility(View.VISIBLE);
        flash.clearAnimation();
        flash.startAnimation(flashAnimation);
        // Turns the torch off; setFlashEnabled restarts the preview a second later.
        setFlashEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    // Any denied entry clears the flag. An empty result array, as from an
                    // interrupted request, leaves it true.
                    if (!(allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    try {
                        // Opens the camera, then enters capture mode 100 ms later.
                        camera = Camera.open(cameraFacing);
                    } catch (Exception e) {
                    }
                    flashButton.setVisibility(hasFlashSupport() ? View.VISIBLE : View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            setCaptureMode(1);
                        }
                    }, 100);
                } else {
                    Toast.makeText(this, "Please allow permission", Toast.LENGTH_SHORT).show();
                }
            }
            return;
            case 2: {
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (!(allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    openActivity(SplitCamera_Creations.class);
                } else {
                    Toast.makeText(this, "Please allow permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {

        // A fresh interstitial is created and loaded on every resume; the save and gallery buttons
        // show it only if it has loaded.
        MobileAds.initialize(this, getString(R.string.DK_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.DK_Interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        super.onResume();
        try {
            // The camera is reopened on every resume. If the resume happens mid-capture, the
            // preview is rebound 100 ms later; an open failure leaves camera null.
            camera = Camera.open(cameraFacing);
            if (captureStep == 1 || captureStep == 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (camera != null) {
                            surfaceCreated(surfaceHolder);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!windowFocused) {
            windowFocused = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        if (camera != null) {
            Camera.Size previewSize;
            Camera.Parameters parameters = camera.getParameters();
            previewSize = parameters.getPreviewSize();
            int targetHeight, targetWidth;
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            targetHeight = displayMetrics.heightPixels;
            targetWidth = displayMetrics.widthPixels;
            // Camera sizes are landscape; a ratio of 1920/1080 ≈ 1.78 on a 1080-px-wide portrait
            // surface gives previewHeight 1920.
            float ratio = (float) previewSize.width / previewSize.height;
            previewWidth = surfaceView.getWidth();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                camera.setDisplayOrientation(90);
                previewHeight = (int) (previewWidth * ratio);
            } else {
                camera.setDisplayOrientation(0);
                previewHeight = (int) (previewWidth / ratio);
            }
            // The bar overlaps the preview by 120 dp minus the gap below the preview. With 330 px,
            // a 2160-px screen and a 1920-px preview, that is 90 px. A gap of 420 px gives -90, so
            // the preview grows to 2010 and the bar count drops to 1.
            bottomBarHeight = dpToPx(120) - (targetHeight - previewHeight);
            if (bottomBarHeight <= 0) {
                previewHeight = previewHeight + Math.abs(bottomBarHeight);
                bottomBarHeight = 1;
            }
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(previewWidth, previewHeight);
            surfaceView.getHolder().setFixedSize(previewWidth, previewHeight);
            surfaceView.setLayoutParams(layoutParameters);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(previewWidth, previewHeight - bottomBarHeight);
            // R.id.screen covers the preview minus the covered rows; captureView saves exactly
            // this area.
            findViewById(R.id.screen).setLayoutParams(relativeLayoutParams);
            camera.startPreview();
            Camera.Parameters params = camera.getParameters();
            // Back cameras that support metering areas get an auto-focus area at the centre of the
            // preview; other cameras just run one autoFocus.
            if (params.getMaxNumMeteringAreas() > 0 && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Rect focusRect = buildFocusRect(previewWidth / 2, previewHeight / 2);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(focusRect, 800));
                params.setFocusAreas(areas);
                camera.setParameters(params);
            } else
                camera.autoFocus(autoFocusCallback);
            // The flash button is updated only when the capture controls are showing, which the
            // timer button's visibility indicates.
            if (timerButton.getVisibility() == View.VISIBLE)
                flashButton.setVisibility(hasFlashSupport() ? View.VISIBLE : View.GONE);
            topTouchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The marker is placed 20 dp up and left of the touch and is only moved
                        // when that keeps its y positive. It is shown only in capture mode.
                        float tapX = event.getX() - dpToPx(20);
                        float tapY = event.getY() - dpToPx(20);
                        if (tapY > 0) {
                            tapFocusView.setX(tapX);
                            tapFocusView.setY(tapY);
                        }
                        handler.removeCallbacks(hideFocusRunnable);
                        if (timerButton.getVisibility() == View.VISIBLE) {
                            tapFocusView.setVisibility(View.VISIBLE);
                            handler.postDelayed(hideFocusRunnable, 3000);
                        }
                        // Focuses on the touched point where metering areas exist. Any camera
                        // error is swallowed, including a released camera.
                        try {
                            Camera.Parameters params = camera.getParameters();
                            if (params.getMaxNumMeteringAreas() > 0) {
                                Rect focusRect = buildFocusRect(event.getX(),
                                        event.getY());
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                                areas.add(new Camera.Area(focusRect, 800));
                                params.setFocusAreas(areas);
                                camera.setParameters(params);
                                camera.autoFocus(autoFocusCallback);
                            } else {
                                camera.autoFocus(autoFocusCallback);
                            }
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
