/*
 * Shows the photos saved in the app's external-storage folder as swipeable full-screen pages,
 * newest first, with buttons to go back, share the current photo or delete it. onCreate fills the
 * static photoPaths list through loadPhotos, wraps that same list in ImagePagerAdapter and opens
 * the page given by the launching intent. The delete and share handlers read viewPager's current
 * page and index into photoPaths, so list order and page order must stay the same. Both back
 * paths, the button and the system key, go through onBackPressed, which closes the screen and may
 * show the interstitial ad.
 */
package ob.split.photo.photosplit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ob.split.photo.photosplit.R;
import ob.split.photo.photosplit.utils.CameraState;

public class SplitCamera_Share extends Activity {
	private InterstitialAd interstitialAd;
	ImageView backButton;
	ImageView shareButton;
	ImageView deleteButton;
	private String appFolder;

	/**
	 * Matched as plain substrings by hasImageExtension, so the check is case-sensitive.
	 */
	private static String[] imageExtensions = new String[] { "jpg", "png" };
	/**
	 * Static, so it is shared with any other class that reads it; loadPhotos empties and refills
	 * it each time this screen is created.
	 */
	public static ArrayList<String> photoPaths = new ArrayList<String>();

	ViewPager viewPager;

	@Override
	public void onBackPressed() {
		// When the flag is set, the creations list is reopened before this screen closes;
		// otherwise finishing simply returns to whatever lies below.
		if (CameraState.enabled) {
			startActivity(new Intent(SplitCamera_Share.this,
					SplitCamera_Creations.class));
		}
		finish();
		// The ad is shown only if it finished loading since onCreate; it is not awaited.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * The same list object as photoPaths, so a removal in the delete handler is seen here once
		 * notifyDataSetChanged is called.
		 */
		private ArrayList<String> pagePaths;
		private LayoutInflater inflater;

		ImagePagerAdapter(ArrayList<String> paths) {
			pagePaths = paths;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return pagePaths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.splitcamera_pager_item,
					view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView_pager);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Picasso loads the file off the main thread, so the page can show empty until
			// decoding ends.
			Picasso.get().load(new File(pagePaths.get(position))).into(imageView);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so after a delete the pager rebuilds its pages and no
			// stale page shows the removed photo.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splitcamera_share);
		MobileAds.initialize(this, getString(R.string.DK_app_id));
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.DK_Interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		// Any failure below, such as a null extras bundle when no intent extras were sent, is
		// caught and reported only as an "Error" toast, leaving the buttons without listeners.
		try {
			appFolder = Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.splitcamera_app_name)
					+ "/";
			loadPhotos(appFolder);
			Bundle bundle = getIntent().getExtras();
			int position_to_display = bundle.getInt("position");
			// A restored instance state wins over the intent, so rotation keeps the page the user
			// had swiped to rather than the one first opened.
			if (savedInstanceState != null) {
				position_to_display = savedInstanceState
						.getInt("Position_state");
			}
			viewPager = (ViewPager) findViewById(R.id.viewPager_pager);
			backButton = (ImageView) findViewById(R.id.imageView_back);
			deleteButton = (ImageView) findViewById(R.id.imageView_delete);
			shareButton = (ImageView) findViewById(R.id.imageView_share);
			ImagePagerAdapter adapter = new ImagePagerAdapter(photoPaths);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position_to_display);
			SharedPreferences settings = getSharedPreferences("camchkpref", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Written on every creation of this screen; commit writes synchronously on the main
			// thread.
			editor.putString("camprval", "front");
			editor.commit();
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(viewPager.getCurrentItem(), SplitCamera_Share.this);
				}
			});
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sharePhoto(viewPager.getCurrentItem());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Error");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the key onCreate reads back, so the two must stay in step.
		savedInstanceState.putInt("Position_state", viewPager.getCurrentItem());
	}

	private void sharePhoto(int position_to_share) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, "I created photo using "
				+ getString(R.string.splitcamera_app_name) + " app\n["
				+ "https://play.google.com/store/apps/details?id="
				+ getPackageName() + "]");
		ContentValues content = new ContentValues();
		content.put(Images.Media.MIME_TYPE, "image/*");
		File file = new File(photoPaths.get(position_to_share));
		// Passes a file URI built from the current page's path, so the receiving app gets the same
		// photo the user is viewing.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(intent, "Share Via"));
	}

	/**
	 * position_to_delete is the page shown when Delete was tapped.
	 */
	private void confirmDelete(final int position_to_delete, Context context) {
		// The confirm handler captures position_to_delete at tap time; it removes that index from
		// both disk and list, then closes the screen, so the adapter is never shown a shorter list
		// for long.
		new AlertDialog.Builder(this)
				.setMessage("Do you really want to Delete?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							showToast("Deleted");
							File file = new File(photoPaths
									.get(position_to_delete));
							file.delete();
							// Removal shifts later paths down by one, which keeps list indices
							// equal to page indices.
							photoPaths.remove(position_to_delete);
							viewPager.getAdapter().notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
						SplitCamera_Share.this.onBackPressed();
					}
				}).setNegativeButton("No", null).show();
	}

	private void loadPhotos(String appFolder) {
		if (!photoPaths.isEmpty()) {
			photoPaths.clear();
		}
		try {
			final List<File> photoFiles = new ArrayList<File>();
			// listFiles returns null when the folder is missing or unreadable; the loop then
			// throws, the catch swallows it and photoPaths stays empty.
			for (final File file : new File(appFolder).listFiles()) {
				if (hasImageExtension(file.getPath()))
					photoFiles.add(file);
			}

			// Sorted oldest first by modification time; reverseList then flips the order, giving
			// newest first.
			Collections.sort(photoFiles, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					return Long.compare(file1.lastModified(), file2.lastModified());
				}
			});
			for (int i = 0; i < photoFiles.size(); i++) {
				photoPaths.add(photoFiles.get(i).getPath());
			}
			photoPaths = reverseList(photoPaths);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean hasImageExtension(String path) {
		for (String extension : imageExtensions) {
			// Matches when the text occurs anywhere in the path, not only at its end.
			if (path.contains(extension))
				return true;
		}
		return false;
	}

	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	// Reverses the list in place, so the newest photo comes first
	public ArrayList<String> reverseList(ArrayList<String> listInput) {
		// For [a, b, c], lastIndex is 2: step 0 moves c to the front giving [c, a, b], step 1
		// moves b to index 1 giving [c, b, a]. Empty or single-element lists skip the loop.
		int lastIndex = listInput.size() - 1;
		for (int i = 0; i < lastIndex; i++)
			listInput.add(i, listInput.remove(lastIndex));
		return listInput;
	}

}
