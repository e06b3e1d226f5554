// Stand-in for the Android platform's android.webkit.WebViewClient (android.jar is not on these machines).
package android.webkit;

import android.graphics.Bitmap;

public class WebViewClient {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
