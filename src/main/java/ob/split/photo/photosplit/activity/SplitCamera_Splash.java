/*
 * Shows a full-screen splash for three seconds while an interstitial ad loads, then opens the main
 * screen and finishes itself. The ad is shown right after that, only if it loaded in time.
 * onDestroy drops the pending delayed launch.
 */
package ob.split.photo.photosplit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import ob.split.photo.photosplit.R;

public class SplitCamera_Splash extends Activity {

	private InterstitialAd interstitialAd;
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splitcamera_splash);

		MobileAds.initialize(this, getString(R.string.DK_app_id));

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.DK_Interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// The delayed runnable runs on the main thread after 3000 ms; the order start, finish,
		// show puts the ad above the main screen.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplitCamera_Splash.this,
						SplitCamera_Main.class));
				finish();
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing all pending callbacks stops the delayed launch from opening the main screen
		// after the splash is already destroyed, for example when the user leaves early.
		handler.removeCallbacksAndMessages(null);
	}
}
