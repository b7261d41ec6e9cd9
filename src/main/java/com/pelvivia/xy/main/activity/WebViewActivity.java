/*
 * Shows one web page inside the app. The heading comes from the "tittle" extra and the address
 * from the "url" extra. The back key first steps back through the page history, and the WebView is
 * destroyed together with the activity.
 */
package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

/**
 * Shows a web page: extra "tittle" is the heading, extra "url" the address.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("tittle"));
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Scripts are enabled before loadUrl so they can run on the first page.
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // The back key goes back a page while there is history, and leaves the screen only on the
        // first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView before super.onDestroy releases it while the activity is still
        // being torn down.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
