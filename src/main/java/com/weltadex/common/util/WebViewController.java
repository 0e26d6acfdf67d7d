/*
 * Activity that shows one web page inside a layout chosen by the caller and configures itself
 * entirely from intent extras: layout, titleOnTop, title and url. Child views are located by
 * resource name through UtilMethods.getResId, so the supplied layout must define ids webView,
 * sheet_title, webViewProgress and action_close, plus top_layout when titleOnTop is set. A
 * progress bar follows page loading, and the close button or up navigation ends the activity.
 */
package com.weltadex.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewController extends AppCompatActivity {
    private WebView webView;
    private TextView title;
    private ProgressBar progressBar;
    private ImageView actionClose;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for resource-id lookups so they resolve against the app
        // package.
        appContext = getApplication().getApplicationContext();
        Bundle extras = getIntent().getExtras();
        // The layout id must be passed in. With no extras bundle at all, the lookup fails before
        // anything is shown.
        int layout =  extras.getInt("layout");
        boolean titleOnTop = extras.getBoolean("titleOnTop", false);
        String packageName = appContext.getPackageName();
        setContentView(layout);
        webView = findViewById(UtilMethods.getResId(appContext,"webView",packageName));
        title = findViewById(UtilMethods.getResId(appContext,"sheet_title",packageName));
        progressBar = findViewById(UtilMethods.getResId(appContext,"webViewProgress",packageName));
        actionClose = findViewById(UtilMethods.getResId(appContext,"action_close",packageName));

        // The bar is shown and reset when a page starts, and hidden when it finishes. The chrome
        // client below fills in progress between those two events.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        actionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        String pageTitle = getIntent().getExtras().getString("title", "");
        // In title-on-top mode, the in-layout header is hidden and the title moves to the action
        // bar, with an up arrow that onSupportNavigateUp handles.
        if (titleOnTop) {
            findViewById(UtilMethods.getResId(appContext,"top_layout",packageName)).setVisibility(View.GONE);
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle( pageTitle );
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else
            title.setText(pageTitle);

        String url = getIntent().getExtras().getString("url", "");
        // An empty or missing url leaves the page blank instead of loading anything.
        if (!url.equalsIgnoreCase(""))
            webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return super.onSupportNavigateUp();
    }
}
