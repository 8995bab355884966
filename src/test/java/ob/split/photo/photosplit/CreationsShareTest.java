/*
 * Robolectric tests of the saved-work grid, SplitCamera_Creations, and the share screen,
 * SplitCamera_Share, run over three small JPEGs written before each test. The files get rising
 * modification times, so img_2 is newest, and the checks cover newest-first order in the static
 * photoPaths, opening share at a tapped cell, the empty state, select mode with select-all and
 * delete, sending the shown file, deleting from share, and where Back on share leads depending on
 * CameraState.enabled.
 */
package ob.split.photo.photosplit;

import static ob.split.photo.photosplit.MainHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import ob.split.photo.photosplit.activity.SplitCamera_Creations;
import ob.split.photo.photosplit.activity.SplitCamera_Share;
import ob.split.photo.photosplit.utils.CameraState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationsShareTest {
    private File folder;
    private File[] photos;

    @Before
    public void savedPhotos() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates manifest providers on first use; Android does it at start.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // Registers a media store provider whose query always returns null.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new EmptyMediaStore());
        folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.splitcamera_app_name));
        folder.mkdirs();
        photos = new File[3];
        for (int i = 0; i < 3; i++) {
            photos[i] = new File(folder, "img_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                // A 2x2 bitmap of four colours, compressed so each file is a decodable JPEG.
                Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Times of 1,000,000, 2,000,000 and 3,000,000 ms order the files from img_0 oldest to
            // img_2 newest.
            photos[i].setLastModified(1_000_000L * (i + 1));
        }
    }

    /** The host's media store, here with no entries: Robolectric has none. */
    static class EmptyMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Finds a child of the grid cell at an adapter position; this works only for cells the
     * RecyclerView has already bound.
     */
    private static View cell(SplitCamera_Creations creations, int position, int id) {
        RecyclerView grid = creations.findViewById(R.id.rcMyCreation);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void myWorkShowsPhotosNewestFirstAndOpensShareAtTheTappedOne() throws Exception {
        SplitCamera_Creations creations = Robolectric.buildActivity(SplitCamera_Creations.class).setup().get();
        // Newest first: img_2, then img_1, then img_0.
        assertEquals(Arrays.asList(photos[2].getPath(), photos[1].getPath(), photos[0].getPath()), SplitCamera_Creations.photoPaths);
        assertEquals(View.GONE, creations.findViewById(R.id.txtNotFound).getVisibility());
        // Thumbnails load asynchronously, so the test waits for a drawable to appear.
        MainHarness.waitFor(() -> ((ImageView) cell(creations, 0, R.id.img1)).getDrawable() != null);
        assertNotNull(((ImageView) cell(creations, 0, R.id.img1)).getDrawable());

        CameraState.enabled = true;
        // Tapping position 1 opens share there and clears CameraState.enabled.
        cell(creations, 1, R.id.img2).performClick();
        Intent share = shadowOf(creations).getNextStartedActivity();
        assertEquals(SplitCamera_Share.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("position", -1));
        assertFalse(CameraState.enabled);

        // A non-image file with the latest time is still listed first, so listing goes by
        // modification time and not by content.
        File notes = new File(folder, "notes.jpg"); // newest, and no image
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a picture".getBytes());
        }
        notes.setLastModified(9_000_000L);
        Robolectric.buildActivity(SplitCamera_Creations.class).setup();
        assertEquals(notes.getPath(), SplitCamera_Creations.photoPaths.get(0));
    }

    @Test
    public void emptyFolderShowsTheEmptyText() {
        for (File photo : photos) photo.delete();
        SplitCamera_Creations creations = Robolectric.buildActivity(SplitCamera_Creations.class).setup().get();
        assertEquals(View.VISIBLE, creations.findViewById(R.id.txtNotFound).getVisibility());
        assertEquals(View.GONE, creations.findViewById(R.id.imageViewSelect).getVisibility());
    }

    @Test
    public void selectModeChecksSelectsAllAndDeletesTheCheckedPhotos() {
        SplitCamera_Creations creations = Robolectric.buildActivity(SplitCamera_Creations.class).setup().get();
        creations.findViewById(R.id.imageViewSelect).performClick();
        idle(0);
        assertEquals(View.VISIBLE, creations.findViewById(R.id.rl2).getVisibility());
        creations.findViewById(R.id.imageViewDelete).performClick();
        // Delete with nothing checked only shows a toast.
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());

        View selectAll = creations.findViewById(R.id.imageViewSelectAll);
        selectAll.performClick();
        // The select-all tag is "1" when everything is checked and "0" otherwise; two presses
        // return it to none.
        assertEquals("1", selectAll.getTag());
        selectAll.performClick();
        assertEquals("0", selectAll.getTag());
        idle(0);
        for (int i = 0; i < 3; i++) {
            cell(creations, i, R.id.img2).performClick(); // in select mode a tap checks the photo
            idle(0);
        }
        // Checking all three cells one at a time sets the tag to "1", and unchecking position 0
        // (img_2) sets it back to "0".
        assertEquals("1", selectAll.getTag());
        cell(creations, 0, R.id.imgChk).performClick();
        idle(0);
        assertEquals("0", selectAll.getTag());

        creations.findViewById(R.id.imageViewDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(photos[2].exists());
        assertFalse(photos[1].exists());
        assertFalse(photos[0].exists());
        assertEquals(Arrays.asList(photos[2].getPath()), SplitCamera_Creations.photoPaths);
        assertEquals(View.GONE, creations.findViewById(R.id.rl2).getVisibility());

        creations.findViewById(R.id.imageViewSelect).performClick();
        // In select mode Back only leaves select mode; a second Back finishes the activity.
        creations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, creations.findViewById(R.id.rl2).getVisibility());
        assertFalse(creations.isFinishing());
        creations.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(creations.isFinishing());
    }

    private SplitCamera_Share share(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplitCamera_Share.class).putExtra("position", position);
        return Robolectric.buildActivity(SplitCamera_Share.class, intent).setup().get();
    }

    @Test
    public void shareSendsTheShownPhoto() {
        SplitCamera_Share share = share(1);
        // Share built with position 1 pages to img_1, and its share button starts a chooser
        // wrapping an ACTION_SEND whose stream is img_1's file Uri and whose text names the app.
        assertEquals(1, ((ViewPager) share.findViewById(R.id.viewPager_pager)).getCurrentItem());
        share.findViewById(R.id.imageView_share).performClick();
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photos[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(share.getString(R.string.splitcamera_app_name)));
    }

    @Test
    public void deleteOnShareRemovesTheShownPhotoAndCloses() {
        CameraState.enabled = false;
        // Position 0 is img_2, the newest. Deleting it must remove only that file, notify the
        // pager adapter and finish without starting anything.
        SplitCamera_Share share = share(0);
        boolean[] notified = {false};
        ((ViewPager) share.findViewById(R.id.viewPager_pager)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { notified[0] = true; }
        });
        share.findViewById(R.id.imageView_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(photos[2].exists());
        assertTrue(photos[1].exists());
        assertTrue(share.isFinishing());
        assertTrue(notified[0]);
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void backOnShareReopensMyWorkOnlyAfterASave() {
        // After a save, Back on share opens the saved-work screen. When share was opened from that
        // screen, Back just finishes.
        CameraState.enabled = true;
        SplitCamera_Share afterSave = share(0);
        afterSave.findViewById(R.id.imageView_back).performClick();
        assertEquals(SplitCamera_Creations.class.getName(), shadowOf(afterSave).getNextStartedActivity().getComponent().getClassName());
        assertTrue(afterSave.isFinishing());

        CameraState.enabled = false;
        SplitCamera_Share fromMyWork = share(0);
        fromMyWork.findViewById(R.id.imageView_back).performClick();
        assertNull(shadowOf(fromMyWork).getNextStartedActivity());
        assertTrue(fromMyWork.isFinishing());
    }
}
