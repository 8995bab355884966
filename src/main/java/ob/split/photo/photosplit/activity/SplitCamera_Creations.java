/*
 * Shows the JPG and PNG images found in the app's folder on external storage as a two-column grid,
 * newest first, and lets the user select some and delete them from disk and from the media store.
 * loadPhotos fills the static photoPaths list and a parallel list of selection flags. The adapter,
 * the click handler and the delete step all index both lists the same way, so they must keep the
 * same length and order. Two toolbars switch between a default bar and a selection bar. The
 * selection bar's visibility decides whether cells show checkboxes and whether a tap opens a photo
 * or toggles it. Photos load in onCreate and again on every onResume.
 */
package ob.split.photo.photosplit.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ob.split.photo.photosplit.R;
import ob.split.photo.photosplit.utils.CameraState;

public class SplitCamera_Creations extends Activity {
    private String folderPath;
    /**
     * Matched as substrings anywhere in the path by isPhotoFile, not only as suffixes.
     */
    private static String[] SUPPORTED_EXTENSIONS = new String[]{"jpg", "png"};
    /**
     * One flag per entry of photoPaths, at the same index; rebuilt all-false by loadPhotos and
     * emptied after a delete.
     */
    ArrayList<Boolean> selection;
    RecyclerView creationsList;
    TextView emptyText;
    RelativeLayout defaultBar, selectionBar;
    ImageView backButton, selectButton, cancelButton, selectAllButton, deleteButton;
    /**
     * Running count of set flags, kept by the select, select-all and checkbox handlers rather than
     * recounted; updateSelectAllIcon compares it with selection.size().
     */
    int selectedCount = 0;
    CreationAdapter adapter;

    /**
     * Public and static so other screens can read paths by the position passed to them; replaced
     * in onCreate and refilled by loadPhotos, newest first.
     */
    public static ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // While selecting, back leaves selection mode through the cancel handler instead of
        // closing the screen.
        if (selectionBar.getVisibility() == View.VISIBLE) {
            cancelButton.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each button gets its own instance, and the handler tells them apart by comparing the view
     * with the stored fields. Branches that change selection state fall through to a single
     * notifyDataSetChanged at the end, so every cell redraws its checkbox and overlay.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                    // Returns early; in selection mode onBackPressed runs the cancel branch, which
                    // refreshes the grid itself.
                    return;
                } else if (view == selectButton) {
                    defaultBar.setVisibility(View.GONE);
                    selectionBar.setVisibility(View.VISIBLE);
                    // Starting the count at zero relies on every flag already being false, which
                    // the cancel branch and loadPhotos both ensure.
                    selectedCount = 0;
                    updateSelectAllIcon();
                } else if (view == cancelButton) {
                    selectionBar.setVisibility(View.GONE);
                    defaultBar.setVisibility(View.VISIBLE);
                    // Tag "0" makes the next select-all tap select everything.
                    selectAllButton.setTag("0");
                    selectAllButton.setImageResource(R.drawable.ic_chk_0);
                    for (int i = 0; i < selection.size(); i++) {
                        selection.set(i, false);
                    }
                } else if (view == selectAllButton) {
                    // Tag "0" means not all are selected, so a tap selects all; "1" clears all.
                    // Example: with 3 photos and tag "0", selectedCount becomes 3, all flags turn
                    // true, and updateSelectAllIcon sees 3 == 3 and sets tag "1".
                    if (selectAllButton.getTag().toString().equals("0")) {
                        selectedCount = photoPaths.size();
                    } else {
                        selectedCount = 0;
                    }
                    // The tag is still the old value here because updateSelectAllIcon runs only
                    // after the loop, so every flag gets the same value.
                    for (int i = 0; i < selection.size(); i++) {
                        selection.set(i, selectAllButton.getTag().toString().equals("0"));
                    }
                    updateSelectAllIcon();
                } else if (view == deleteButton) {
                    // The confirmation opens only when at least one flag is set; on an empty grid
                    // the loop never runs and the toast is shown instead.
                    boolean isEmpty = true;
                    for (Boolean val : selection) {
                        if (val) isEmpty = false;
                    }
                    if (isEmpty) {
                        Toast.makeText(SplitCamera_Creations.this, "Please select a photo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplitCamera_Creations.this);
                    builder.setCancelable(false);
                    builder.setMessage("Are you sure you want to delete all photo?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Walks the flags by index, relying on photoPaths still having the
                            // order it had when the flags were set.
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    File file = new File(photoPaths.get(i));
                                    if (file.exists()) {
                                        file.delete();
                                        ContentResolver contentResolver = SplitCamera_Creations.this.getContentResolver();
                                        String canonicalPath;
                                        try {
                                            // The media store matches rows on the path text in the
                                            // DATA column, so the path form matters;
                                            // getCanonicalPath resolves links and can throw, and
                                            // then the absolute path is used.
                                            canonicalPath = file.getCanonicalPath();
                                        } catch (IOException e) {
                                            canonicalPath = file.getAbsolutePath();
                                        }
                                        // Remove the media store entry as well, trying the absolute path if the canonical one matched nothing
                                        Uri uri = MediaStore.Files.getContentUri("external");
                                        // delete returns the number of rows removed, so zero means
                                        // no row held this exact path.
                                        int deleted = contentResolver.delete(uri, MediaStore.Images.Media.DATA + "=?", new String[]{canonicalPath});
                                        if (deleted == 0) {
                                            String absPath = file.getAbsolutePath();
                                            if (!absPath.equals(canonicalPath)) {
                                                contentResolver.delete(uri, MediaStore.Images.Media.DATA + "=?", new String[]{absPath});
                                            }
                                        }
                                    }
                                }
                            }
                            // Both lists are emptied before the refresh so the adapter binds no
                            // stale position; loadPhotos then rebuilds them from what is left on
                            // disk.
                            photoPaths.clear();
                            selection.clear();
                            adapter.notifyDataSetChanged();
                            // Hidden here and shown again by loadPhotos only if photos remain.
                            selectButton.setVisibility(View.GONE);
                            // Leaves selection mode and resets the select-all tag and icon; its
                            // flag loop does nothing because selection is already empty.
                            cancelButton.callOnClick();
                            Toast.makeText(SplitCamera_Creations.this, "Deleted", Toast.LENGTH_SHORT).show();
                            loadPhotos(folderPath);
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                    // Returns so the refresh below does not run before the dialog is answered.
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Rebuilds photoPaths and a matching all-false selection from the folder, sorted by
     * last-modified time and then reversed so the newest photo comes first. Any exception, such as
     * the one thrown when listFiles returns null for a missing or unreadable folder, is printed.
     * Whatever was added by then is kept, and the grid and empty text are updated either way.
     */
    private void loadPhotos(String path) {
        selection = new ArrayList<>();
        if (!photoPaths.isEmpty()) {
            photoPaths.clear();
        }
        try {
            ArrayList<File> photoFiles = new ArrayList<>();
            for (File file : new File(path).listFiles()) {
                if (isPhotoFile(file.getPath())) {
                    photoFiles.add(file);
                }
            }
            Collections.sort(photoFiles, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    // Ascending by modification time, oldest first; Collections.sort is stable, so
                    // ties keep their listing order.
                    return Long.compare(file.lastModified(), file2.lastModified());
                }
            });
            for (int i = 0; i < photoFiles.size(); i++) {
                photoPaths.add(photoFiles.get(i).getPath());
                selection.add(false);
            }
            // Puts the newest photo at index 0; reverseList works in place, so photoPaths keeps
            // the same list object.
            photoPaths = reverseList(photoPaths);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();

        // With no photos the select button is hidden, so selection mode can't be entered on an
        // empty grid.
        if (photoPaths.isEmpty()) {
            creationsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            creationsList.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the checked icon and tag "1" only when the count equals the number of flags; with zero
     * photos, 0 == 0 also counts as all selected.
     */
    private void updateSelectAllIcon() {
        if (selectedCount == selection.size()) {
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.ic_chk_1);
        } else {
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.ic_chk_0);
        }
    }

    /**
     * Case-sensitive: "/x/a.png" matches through "png", while "/x/a.PNG" matches neither
     * extension.
     */
    private static boolean isPhotoFile(String file) {
        for (String ext : SUPPORTED_EXTENSIONS) {
            if (file.contains(ext)) return true;
        }
        return false;
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    // Reverses the list in place
    public ArrayList<String> reverseList(ArrayList<String> arrayList) {
        // j stays fixed, so each pass moves the current last element to index i. With [a,b,c]: i=0
        // gives [c,a,b], i=1 gives [c,b,a], and i=2 ends the loop.
        for (int i = 0, j = arrayList.size() - 1; i < j; i++) {
            arrayList.add(i, arrayList.remove(j));
        }
        return arrayList;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.splitcamera_creations);
        // Sets up the Google Mobile Ads SDK with the app id string before the banner below
        // requests an ad.
        MobileAds.initialize(this, getString(R.string.DK_app_id));
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());

        // Writes "front" under camprval each time this screen is created.
        SharedPreferences.Editor edit = getSharedPreferences("camchkpref", MODE_PRIVATE).edit();
        edit.putString("camprval", "front");
        // commit writes the preference synchronously before the rest of the screen is built.
        edit.commit();

        defaultBar = (RelativeLayout) findViewById(R.id.rl1);
        selectionBar = (RelativeLayout) findViewById(R.id.rl2);
        creationsList = (RecyclerView) findViewById(R.id.rcMyCreation);
        emptyText = (TextView) findViewById(R.id.txtNotFound);
        selectButton = (ImageView) findViewById(R.id.imageViewSelect);
        cancelButton = (ImageView) findViewById(R.id.imageViewBack2);
        selectAllButton = (ImageView) findViewById(R.id.imageViewSelectAll);
        deleteButton = (ImageView) findViewById(R.id.imageViewDelete);

        // The adapter must exist before loadPhotos runs, because loadPhotos calls
        // notifyDataSetChanged on it.
        photoPaths = new ArrayList<>();
        selection = new ArrayList<>();
        adapter = new CreationAdapter();
        // Two columns, which matches the half-screen width CreationViewHolder uses to size each
        // cell.
        creationsList.setLayoutManager(new GridLayoutManager(this, 2));
        creationsList.setAdapter(adapter);

        backButton = (ImageView) findViewById(R.id.imageView_back);
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        cancelButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        try {
            // External storage root plus the app name string, with a trailing slash; the same path
            // is rebuilt in onResume.
            folderPath = Environment.getExternalStorageDirectory() + "/" +
                    getResources().getString(R.string.splitcamera_app_name) + "/";
            loadPhotos(folderPath);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Error");
        }
    }

    /**
     * Binds cells straight from the outer photoPaths and selection lists, so notifyDataSetChanged
     * has to follow any change to them.
     */
    private class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder> {

        @Override
        public int getItemCount() {
            return photoPaths.size();
        }

        @Override
        public void onBindViewHolder(final CreationViewHolder holder, final int position) {

            Picasso.get().load(new File(photoPaths.get(position))).into(holder.photoImage);
            // Overlay and checkbox copy the selection bar's visibility, VISIBLE or GONE, so they
            // appear only in selection mode.
            holder.overlayView.setVisibility(selectionBar.getVisibility());
            holder.checkBox.setVisibility(selectionBar.getVisibility());
            holder.checkBox.setImageResource(selection.get(position) ? R.drawable.ic_chk_1 : R.drawable.ic_chk_0);

            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checkbox visibility serves as the mode test: in selection mode a tap toggles
                    // the flag; otherwise it opens the share screen with this position in the
                    // newest-first list.
                    if (holder.checkBox.getVisibility() == View.VISIBLE) {
                        holder.checkBox.callOnClick();
                    } else {
                        CameraState.enabled = false;
                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        intent.setClass(SplitCamera_Creations.this, SplitCamera_Share.class);
                        startActivity(intent);
                    }
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag at the bound position and keeps selectedCount in step, so the
                    // select-all icon turns checked once every photo is ticked.
                    selection.set(position, !selection.get(position));
                    if (selection.get(position)) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateSelectAllIcon();
                    CreationAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CreationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation_list, parent, false));
        }

        private class CreationViewHolder extends RecyclerView.ViewHolder {
            ImageView overlayView;
            ImageView photoImage;
            ImageView openButton;
            ImageView checkBox;
            FrameLayout frameMain;

            public CreationViewHolder(View itemView) {
                super(itemView);

                frameMain = itemView.findViewById(R.id.flMain);
                photoImage = (ImageView) itemView.findViewById(R.id.img1);
                openButton = (ImageView) itemView.findViewById(R.id.img2);
                overlayView = (ImageView) itemView.findViewById(R.id.img3);
                checkBox = itemView.findViewById(R.id.imgChk);
                // With no photos the cell keeps the height from its layout.
                if (photoPaths.isEmpty()) {
                    return;
                }

                // Cell height follows the first photo's aspect ratio at half the screen width
                Bitmap bitmap = BitmapFactory.decodeFile(photoPaths.get(0));
                // decodeFile returns null for a file it can't decode, and the layout height is
                // kept then.
                if (bitmap == null) {
                    return;
                }

                int width = getResources().getDisplayMetrics().widthPixels / 2;
                // Multiplying before dividing keeps integer precision. Example: on a
                // 1080-pixel-wide screen width is 540, and a 3000x4000 first photo gives
                // 4000*540/3000 = 720.
                int height = bitmap.getHeight() * width / bitmap.getWidth();

                ViewGroup.LayoutParams layoutParams = frameMain.getLayoutParams();
                // Every cell gets the first photo's height, not the height of its own photo.
                layoutParams.height = height;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so photos saved or removed elsewhere show up; on
        // first start it repeats the load done in onCreate.
        this.folderPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.splitcamera_app_name) + "/";
        loadPhotos(this.folderPath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so selection mode is left first, and the event
        // is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
