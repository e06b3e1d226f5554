// Stand-in for the Android platform's android.webkit.WebView (android.jar is not on these machines).
package android.webkit;

public class WebView {
}
