/*
 * Checks the app's start the way the system launches it: the launcher activity is resolved from
 * the manifest's launch intent, run, and the main looper's clock is moved in two steps. At 2.9 s
 * nothing has started; 0.1 s later Main is started and the splash is finishing, which pins the
 * switch to the 3 s mark. Main is then built from the splash's own intent, its menu must be
 * visible, and the whole window is drawn into a PNG under target.
 */
package ob.split.photo.photosplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import ob.split.photo.photosplit.activity.SplitCamera_Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher from the manifest shows the splash, then Main's menu, written to target/main-menu.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void splashOpensMainAfterThreeSecondsAndFinishes() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        shadowOf(android.os.Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplitCamera_Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity main = Robolectric.buildActivity(SplitCamera_Main.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
        // The decor view already has its size from setup's layout pass; drawing it needs the
        // NATIVE graphics mode set on this class.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-menu.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
