/*
 * Opens the policy screen and checks that its WebView is handed the bundled asset URL, that the
 * asset behind that URL exists and contains Privacy Policy, and that the back button finishes the
 * screen.
 */
package ob.split.photo.photosplit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.InputStream;
import java.util.Scanner;
import ob.split.photo.photosplit.activity.SplitCamera_Policy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    @Test
    public void loadsTheBundledPageAndBackCloses() throws Exception {
        SplitCamera_Policy policy = Robolectric.buildActivity(SplitCamera_Policy.class).setup().get();
        WebView web = policy.findViewById(R.id.webPolicy);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/DKTechnologies_pp.html", url);
        // Dropping the asset URL prefix leaves the relative name AssetManager.open expects; a
        // missing asset throws here.
        try (InputStream page = policy.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // With \A as delimiter, Scanner returns the whole stream as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Privacy Policy"));
        }
        policy.findViewById(R.id.imageView_back).performClick();
        assertTrue(policy.isFinishing());
    }
}
