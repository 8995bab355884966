/*
 * Displays a policy page bundled in the app's assets in a WebView with JavaScript enabled; the
 * back button closes the screen through onBackPressed.
 */
package ob.split.photo.photosplit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import ob.split.photo.photosplit.R;

public class SplitCamera_Policy extends Activity {


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.split_camera_policy);

        WebView webView = (WebView) findViewById(R.id.webPolicy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/DKTechnologies_pp.html");

        findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
