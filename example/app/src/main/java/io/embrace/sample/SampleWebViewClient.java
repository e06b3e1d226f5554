package io.embrace.sample;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A web view client: its onPageStarted is instrumented. */
public class SampleWebViewClient extends WebViewClient {
    private String lastUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        lastUrl = url;
    }
}
