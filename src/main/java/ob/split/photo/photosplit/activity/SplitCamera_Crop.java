/*
 * Lets the user crop the bitmap in the static currentBitmap field with a CropPhoto view locked to
 * an aspect ratio from the intent, with optional 90-degree rotation and horizontal flip. The
 * caller must set currentBitmap before starting this activity. On Done the cropped result replaces
 * it and RESULT_OK is returned, so the caller reads the same field back. Rotate and flip replace
 * the field with their result and show it again in the crop view.
 */
package ob.split.photo.photosplit.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ob.split.photo.photosplit.R;
import ob.split.photo.photosplit.cropphoto.CropPhoto;

public class SplitCamera_Crop extends Activity {
    /**
     * Shared with the caller: the input before onCreate and the cropped output after Done.
     */
    public static Bitmap currentBitmap;
    ImageView backButton, rotateButton, doneButton, flipButton;
    CropPhoto cropView;
    int screenHeight;
    int screenWidth;

    /**
     * createBitmap fits the bounds to the rotated image, so a 90-degree turn swaps width and
     * height, for example 1080x810 becomes 810x1080.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap currBmp, int maxWidth, int maxHeight) {
        // With a zero or negative limit the bitmap is returned unscaled.
        if (maxHeight > 0 && maxWidth > 0) {
            // For a 4000x3000 bitmap in 1080x1920, 1080/1920 = 0.5625 is below the ratio 1.333, so
            // the result is 1080x810.
            float aspectRatio = (float) currBmp.getWidth() / currBmp.getHeight();
            // The limiting side keeps its maximum and the other side follows the bitmap's ratio;
            // smaller bitmaps are scaled up to fit as well.
            if ((float) maxWidth / maxHeight > aspectRatio) {
                maxWidth = (int) (maxHeight * aspectRatio);
            } else {
                maxHeight = (int) (maxWidth / aspectRatio);
            }
            currBmp = Bitmap.createScaledBitmap(currBmp, maxWidth, maxHeight, true);
        }
        return currBmp;
    }

    public static Bitmap flipBitmap(Bitmap currBmp, boolean horizontalFlip, boolean verticalFlip) {
        Matrix matrix = new Matrix();
        // -1 on the x axis mirrors left to right; createBitmap moves the result back into view, so
        // the size is unchanged.
        matrix.preScale(horizontalFlip ? -1.0f : 1.0f, verticalFlip ? -1.0f : 1.0f);
        return Bitmap.createBitmap(currBmp, 0, 0, currBmp.getWidth(), currBmp.getHeight(), matrix, true);
    }

    private View.OnClickListener createCropClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == rotateButton) {
                    currentBitmap = rotateBitmap(currentBitmap, 90f);
                    cropView.setImageBitmap(currentBitmap);
                } else if (view == doneButton) {
                    // The crop replaces the working bitmap, and the caller reads it from
                    // currentBitmap after RESULT_OK.
                    currentBitmap = cropView.getCroppedImage();
                    setResult(RESULT_OK);
                    finish();
                } else if (view == flipButton) {
                    currentBitmap = flipBitmap(currentBitmap, true, false);
                    cropView.setImageBitmap(currentBitmap);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.split_camera_crop);
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());

        backButton = findViewById(R.id.imageView_back);
        rotateButton = findViewById(R.id.ivRotate);
        doneButton = findViewById(R.id.ivDone);
        flipButton = findViewById(R.id.ivFlip);
        cropView = findViewById(R.id.cropImageView);

        backButton.setOnClickListener(createCropClickListener());
        rotateButton.setOnClickListener(createCropClickListener());
        doneButton.setOnClickListener(createCropClickListener());
        flipButton.setOnClickListener(createCropClickListener());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Fits the incoming bitmap to the screen before display, so rotation, flip and crop all
        // work on the fitted copy.
        currentBitmap = scaleBitmap(currentBitmap, screenWidth, screenHeight);
        cropView.setImageBitmap(currentBitmap);

        // Defaults of 1 and 2 give a 1:2 crop frame when the caller passes no ratio.
        final float cropX = getIntent().getFloatExtra("x", 1.0f);
        final float cropY = getIntent().getFloatExtra("y", 2.0f);
        cropView.setAspectRatio(cropX, cropY);
        cropView.setFixedAspectRatio(true);

        // Apply the aspect ratio again once the view has been laid out
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                cropView.setAspectRatio(cropX, cropY);
                cropView.setFixedAspectRatio(true);
            }
        }, 10);
    }
}
