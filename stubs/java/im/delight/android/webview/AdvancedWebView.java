/*
 * Stand-in for AdvancedWebView (im.delight.android.webview), which is not served by Maven
 * Central: an android.webkit.WebView that reports page starts, finishes, errors and download
 * requests to a listener. Names are those the app's code writes.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    /**
     * a(url, favicon) = page started; b(url) = page finished; c(url) = a page outside the permitted
     * hosts was asked for (this stand-in permits every host, so it is not called); a(errorCode, description, failingUrl) = page error;
     * a(url, suggestedFilename, mimeType, contentLength, contentDisposition, userAgent) = the page
     * asks for a download.
     */
    public interface b {
        void a(String url, Bitmap favicon);

        void b(String url);

        void c(String url);

        void a(int errorCode, String description, String failingUrl);

        void a(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
    }

    private b listener;
    private WebViewClient customClient;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.a(url, favicon);
                if (customClient != null) customClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.b(url);
                if (customClient != null) customClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && listener != null) {
                    listener.a(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
                if (customClient != null) customClient.onReceivedError(view, request, error);
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (listener != null) {
                    String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    listener.a(url, suggestedFilename, mimetype, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    public void setListener(Activity activity, b listener) {
        this.listener = listener;
    }

    /**
     * The given client gets the page callbacks after the listener.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        customClient = client;
    }

    /**
     * onActivityResult of the host activity. This web view starts no activity for a result, so
     * there is nothing to take.
     */
    public void a(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * onBackPressed of the host activity: goes back in the page history when it can.
     *
     * @return true when the web view did nothing and the activity may handle the key
     */
    public boolean d() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /**
     * onDestroy of the host activity: frees the web view.
     */
    public void b() {
        listener = null;
        destroy();
    }
}
