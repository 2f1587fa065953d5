/*
 * Opens a WebView on the "url" extra, with the "title" extra in the bar; the WebView keeps its
 * default settings, since nothing here changes them.
 */
package com.example.administrator.mochaebike;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 网页: loads extra "url" under the title of extra "title".
 */
public class WebActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
        setTitle(getIntent().getStringExtra("title"));
        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.loadUrl(getIntent().getStringExtra("url"));
    }
}
