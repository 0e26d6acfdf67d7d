/*
 * Shows a web page reporting the device's public IP address in a WebView, with a progress bar that
 * tracks the load. The launching intent sets the layout through the "layout" extra and the
 * connection state through the "type" extra. Views are found by resource name in the app's own
 * package, so the layout must define them. The page URL comes from remote config, and falls back
 * to a built-in address tagged with the product short code.
 */
package com.weltadex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

public class GeoIPController extends AppCompatActivity {
    private WebView webView;
    private Context appContext;
    private TextView connectionMsg;
    private ImageView connectionIcon;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplication().getApplicationContext();
        // The caller must pass extras holding a "layout" resource ID; with no extras at all this
        // line throws.
        int geoIPLayoutId = getIntent().getExtras().getInt("layout");
        String appPackage = appContext.getPackageName();
        setContentView(geoIPLayoutId);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle("Your IP Address");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(UtilMethods.getResId(appContext, "webView", appPackage));
        connectionIcon = findViewById(UtilMethods.getResId(appContext, "connectionIcon", appPackage));
        connectionMsg = findViewById(UtilMethods.getResId(appContext, "connectionText", appPackage));
        progressBar = findViewById(UtilMethods.getResId(appContext, "webViewProgress", appPackage));
        // The page client shows the bar at 0 when a load starts and hides it at 100 when the load
        // ends; the chrome client below fills in the progress between those points.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(final WebView view, final int newProg) {
                progressBar.setProgress(newProg);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Only "disconnect", matched ignoring case, swaps in the insecure icon and text; it is
        // also the default when the extra is absent. Any other value leaves whatever the layout
        // defines.
        String vpnState = getIntent().getExtras().getString("type", "disconnect");
        if(vpnState.equalsIgnoreCase("disconnect")) {
            connectionIcon.setImageResource(UtilMethods.getImageResource(appContext, "ic_conn_unsecure", appPackage));
            connectionMsg.setText("Your Connection is Not Secure");
        }
        Log.d("GEOIP", vpnState );
        String geoipUrl = AppConfig.getString("geoip_url_after_connect","");
        // An empty config value means no URL was configured, so a fallback address is used
        // instead, with the product short code as its app parameter.
        if(geoipUrl.equalsIgnoreCase("")){
            geoipUrl =  "http://geoip.example?app="+appContext.getString(UtilMethods.getStringId(appContext, "product_short_code", appPackage));
        }
        Log.d("GEOIP", geoipUrl );
        webView.loadUrl(geoipUrl);
    }

    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just close this screen.
        finish();
        return super.onSupportNavigateUp();
    }
}
