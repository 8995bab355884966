/*
 * Covers Main's menu buttons and back handling. Starting without permissions lets tests answer the
 * requests themselves: Start asks for storage and camera under code 1 and leaves the menu until
 * both are granted, and My Work asks for storage under code 2 before opening Creations. The More
 * popup leads to the policy screen. Back on the menu first shows a rate prompt whose Later button
 * raises the counter rate in the camchkpref preferences, then an exit dialog; once that counter is
 * 3 the rate prompt is skipped.
 */
package ob.split.photo.photosplit;

import static ob.split.photo.photosplit.MainHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.PopupWindow;
import ob.split.photo.photosplit.activity.SplitCamera_Creations;
import ob.split.photo.photosplit.activity.SplitCamera_Main;
import ob.split.photo.photosplit.activity.SplitCamera_Policy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void startAsksForCameraAndStorageThenEntersCapture() {
        SplitCamera_Main main = MainHarness.startMain(false);
        main.findViewById(R.id.imageView_start).performClick();
        // Storage comes before camera in the request, and the results array below follows that
        // order.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());

        // Camera denied keeps Main on its menu.
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());

        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(200);
        // Only with both granted does the menu hide and capture mode show.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_cameracapture).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_first_photo).getVisibility());
    }

    @Test
    public void myWorkAsksForStorageWithCodeTwoThenOpensCreations() {
        SplitCamera_Main main = MainHarness.startMain(false);
        main.findViewById(R.id.imageView_mywork).performClick();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        // Consumes the system permission prompt, so the next check shows that Creations has not
        // opened yet.
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant alone is enough to start Creations.
        assertEquals(SplitCamera_Creations.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void morePopupOpensThePolicyScreen() {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.findViewById(R.id.imageView_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.layout_privacyPolicy).performClick();
        // Choosing the policy entry dismisses the popup before opening the screen.
        assertFalse(popup.isShowing());
        assertEquals(SplitCamera_Policy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheMenuShowsTheRatePromptThenTheExitDialog() {
        SplitCamera_Main main = MainHarness.startMain(true);
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.ivLater).performClick();
        // Later writes 1 into the counter and keeps Main open.
        assertEquals(1, main.getSharedPreferences("camchkpref", 0).getInt("rate", 0));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        android.app.AlertDialog exit = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs tasks already due, so the exit button's work completes before the finishing check.
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theRatePromptStopsOnceTheCounterReachesThree() {
        // Committed before Main starts, so Main reads the counter at 3 from the outset.
        RuntimeEnvironment.getApplication().getSharedPreferences("camchkpref", 0).edit().putInt("rate", 3).commit();
        SplitCamera_Main main = MainHarness.startMain(true);
        main.onBackPressed();
        // With the counter at 3 the first back goes straight to the exit AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }
}
