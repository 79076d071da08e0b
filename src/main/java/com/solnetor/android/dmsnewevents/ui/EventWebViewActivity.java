package com.solnetor.android.dmsnewevents.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an event's page in a WebView, with the event's name as the title.
 */
public class EventWebViewActivity extends AppCompatActivity {
    static final String EXTRA_URL = "eventURL";
    static final String EXTRA_TITLE = "eventTitle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = new WebView(this);
        // Links open here rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
