/*
 * Runs one browser tab: it inflates a layout picked by the caller, finds its toolbar views by
 * resource name, and drives a NestedWebView whose page callbacks keep the address field and the
 * security, bookmark, refresh and ad-block indicators current. Text typed in the address bar goes
 * through doLoad, which either builds a search URL or adds a scheme to a web address before
 * loading. The WebViewClient's shouldInterceptRequest blocks ads and, in proxy mode 2, fetches
 * each request itself through a SOCKS proxy on localhost. The anonymous clients share fragment
 * fields such as loadingComplete, SHOULD_ADD_TO_HISTORY and currentAdUrls: onPageStarted resets
 * them, and onProgressChanged and onPageFinished read them. Scroll callbacks show or hide the top
 * bar and turn swipe-to-refresh on or off, and a scaled snapshot of the page is taken on demand.
 */
package com.weltadex.browser.tabs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltadex.adblock.AdBlocker;
import com.weltadex.browser.ActBrowser;
import com.weltadex.browser.Browser;
import com.weltadex.browser.NestedWebView;
import com.weltadex.common.util.TinyDB;
import com.weltadex.common.util.UtilMethods;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

import ru.nikartm.support.ImageBadgeView;

/**
 * Implements ObservableScrollViewCallbacks so that the WebView's scroll events reach
 * onScrollChanged and onUpOrCancelMotionEvent once onViewCreated registers this fragment with
 * setScrollViewCallbacks.
 */
public class TabFragment extends Fragment  implements ObservableScrollViewCallbacks {
    private static final String TAG = "ActTabFragment";
    public NestedWebView webView;
    public LinearLayout sheetTopBar;
    public LinearLayout sheetBottomBar;
    public AutoCompleteTextView webViewURL;
    Activity mainActivity;
    ActBrowser actBrowser;
    View browserSheet;
    String loadURL;
    Bitmap lastRecordedScreen;
    /**
     * Set by doLoad for typed or initial addresses that are not file URLs, and cleared by
     * onPageFinished once the page reports progress 100. Search queries and links followed inside
     * a page never set it, so those loads are not added to history through this flag.
     */
    private boolean SHOULD_ADD_TO_HISTORY = false;
    /**
     * False from onPageStarted until onPageFinished. While it is false, onProgressChanged shows
     * the "Loading ..." title and copies the loading URL into the address field.
     */
    private boolean loadingComplete;
    /**
     * Ad URLs blocked on the current page, kept in order and with repeats. Items are added only on
     * the UI thread, the list is cleared at each page start, and showAdBlockList shows its
     * contents.
     */
    private ArrayList<String> currentAdUrls = new ArrayList<>();
    private ProgressBar progressBar;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ImageView securityStatus;
    private ImageBadgeView adBlockStatus;
    private ImageView bookmarkStatus;
    private ImageView proxyMode;
    private ImageView goBackButton;
    private ImageView goForwardButton;
    private ImageView clearText;
    private ImageView goRefresh;
    private ImageView goBookmarks;
    private TinyDB tinyDB;

    /**
     * Layout resource id that onCreateView inflates; if inflation throws, a tagged placeholder
     * view is used instead.
     */
    int fragmentLayout;
    /**
     * Used with UtilMethods to look up view, drawable and string ids by name, so every resource is
     * resolved against this package rather than through R constants.
     */
    String packageName;

    /**
     * Leaves every field unset. fragmentLayout stays 0, so inflation throws, onCreateView returns
     * the tagged placeholder, and onViewCreated returns before touching the missing activity or
     * URL.
     */
    public TabFragment(){

    }

    /**
     * url is the first page shown once the view exists: ActBrowser.NEW_TAB loads the bookmarks
     * template, an empty string loads nothing, and any other value goes through doLoad.
     */
    public TabFragment(Activity mainActivity, ActBrowser actBrowser, String packageName, View browserSheet, int fragmentLayout, String url){
        this.browserSheet = browserSheet;
        this.fragmentLayout = fragmentLayout;
        this.mainActivity = mainActivity;
        this.packageName = packageName;
        this.actBrowser = actBrowser;
        this.loadURL = url;
        this.tinyDB = new TinyDB(mainActivity);
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Any failure here yields a bare View tagged "exceptionView"; onViewCreated sees the
        // non-null tag and skips all setup.
        try {
            return inflater.inflate(fragmentLayout, container, false);
        } catch (Exception e){
            View view = new View(getContext());
            view.setTag("exceptionView");
            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        // A root view with any tag, such as the placeholder from onCreateView, skips all view
        // lookups and listeners below.
        if (view.getTag() != null){
            return;
        }

        // Each lookup goes through UtilMethods.getResId by name. goHome is the only result checked
        // for null before use; the other views must exist in the layout.
        webView = view.findViewById(UtilMethods.getResId(mainActivity,"webView", packageName));
        webViewURL = view.findViewById(UtilMethods.getResId(mainActivity,"browser_url", packageName));
        progressBar = view.findViewById(UtilMethods.getResId(mainActivity,"webViewProgress", packageName));
        sheetTopBar = view.findViewById(UtilMethods.getResId(mainActivity,"sheetTopBar", packageName));
        sheetBottomBar = view.findViewById(UtilMethods.getResId(mainActivity,"sheetBottombar", packageName));
        mySwipeRefreshLayout = view.findViewById(UtilMethods.getResId(mainActivity,"swipeRefreshLayout", packageName));

        goBackButton = view.findViewById(UtilMethods.getResId(mainActivity,"go_back", packageName));
        goForwardButton = view.findViewById(UtilMethods.getResId(mainActivity,"go_forward", packageName));
        ImageView goHome = view.findViewById(UtilMethods.getResId(mainActivity,"go_home", packageName));
        ImageView goNewTab = view.findViewById(UtilMethods.getResId(mainActivity,"go_new_tab", packageName));
        ImageView goSettings = view.findViewById(UtilMethods.getResId(mainActivity,"go_settings", packageName));
        clearText = view.findViewById(UtilMethods.getResId(mainActivity,"clear_text", packageName));
        goRefresh = view.findViewById(UtilMethods.getResId(mainActivity,"tab_refresh", packageName));
        securityStatus = view.findViewById(UtilMethods.getResId(mainActivity,"security_status", packageName));
        adBlockStatus = view.findViewById(UtilMethods.getResId(mainActivity,"ad_block_status", packageName));
        proxyMode = view.findViewById(UtilMethods.getResId(mainActivity,"proxy_status", packageName));
        goBookmarks = view.findViewById(UtilMethods.getResId(mainActivity,"go_bookmarks", packageName));
        bookmarkStatus = view.findViewById(UtilMethods.getResId(mainActivity,"bookmark_status", packageName));


        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackIfPossible();
            }
        });

        goForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goForwardIfPossible();
            }
        });

        if (goHome != null) {
            goHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goHome();
                }
            });
        }


        goNewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tag of "open" (case ignored) makes this button open the tab list; with no tag
                // or any other tag, it adds a new tab at the starting page.
                if (goNewTab.getTag() != null && goNewTab.getTag().toString().equalsIgnoreCase("open")){
                    actBrowser.openTabsList();
                } else {
                    actBrowser.addNewTab(actBrowser.getStartingPage());
                }
            }
        });

        goBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actBrowser.openBookmarks();
            }
        });

        goSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actBrowser.openSettings();
            }
        });

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewURL.setText("");
                clearText.setVisibility(View.GONE);
            }
        });


        goRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh stays hidden while the page reloads; onPageFinished shows it again for
                // pages that are not a new tab.
                webView.reload();
                goRefresh.setVisibility(View.GONE);
            }
        });


        webViewURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                // Only the Go action is handled. Empty or whitespace-only input shows a toast and
                // returns false, so the event is not consumed.
                if (actionId == EditorInfo.IME_ACTION_GO){
                    String query = webViewURL.getText().toString().trim();
                    if (query.length() > 0){
                        doLoad(query);
                        return true;
                    }
                    actBrowser.showToast("Please enter something first");
                }
                return false;
            }
        });

        webViewURL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showClearIfRequired();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                showClearIfRequired();
            }
        });

        webViewURL.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While the sheet is closed, focusing the field opens the sheet instead of
                // starting an edit. The field briefly stops being focusable so focus can move to
                // the WebView and the sheet, then it is made focusable again so a later tap works.
                // The early return skips showClearIfRequired.
                if (hasFocus) {
                    if (!actBrowser.isBrowserOpen()) {
                        actBrowser.openBrowser();
                        webViewURL.setFocusableInTouchMode(false);
                        webViewURL.setFocusable(false);
                        webView.requestFocus();
                        if (browserSheet != null){
                            browserSheet.requestFocus();
                        }
                        webViewURL.setFocusableInTouchMode(true);
                        webViewURL.setFocusable(true);
                        return;
                    } else {
                        // Gaining focus inside an open sheet hides the status icons to make room
                        // for editing; losing focus brings them back.
                        hideTopSheetTools();
                    }
                } else {
                    showTopSheetTools();
                }

                showClearIfRequired();
            }
        });

        adBlockStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list opens only when blocking is on and at least one ad was counted on this
                // page; with a zero badge the tap does nothing.
                if (actBrowser.isShouldBlockAds()) {
                    if (adBlockStatus.getBadgeValue() > 0)
                        showAdBlockList();
                } else {
                    actBrowser.showToast("Ad Blocker is off, turn on from the settings menu.");
                }
            }
        });

        proxyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actBrowser.getBrowserModeDialog();
            }
        });

        bookmarkStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New-tab and blank pages cannot be bookmarked, so the tap is ignored there.
                // Otherwise it toggles the bookmark for the current URL and switches the icon to
                // match.
                if (webView.getUrl().equalsIgnoreCase(ActBrowser.NEW_TAB) || webView.getUrl().equalsIgnoreCase("about:blank")){

                } else {
                    if (actBrowser.isBookmarked(webView.getUrl())){
                        actBrowser.removeBookmark(webView.getUrl());
                        actBrowser.showToast("Bookmark Removed");
                        bookmarkStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "bookmark_add", packageName));
                    } else {
                        actBrowser.addBookmark(webView.getTitle(), webView.getUrl());
                        actBrowser.showToast("Bookmark Added");
                        bookmarkStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "bookmark_added", packageName));
                    }
                }
            }
        });

        // Has to run after the views above are found, because it sets the ad-block and proxy icons
        // from the current settings.
        updateTabStuff();

        webView.setScrollViewCallbacks(this);

        // Settings and clients are installed before the first load, so that load already goes
        // through request interception and progress updates.
        doWebViewSettings();

        // An empty URL loads nothing and leaves the WebView blank.
        if (loadURL.length() > 0){
            if (loadURL.equalsIgnoreCase(ActBrowser.NEW_TAB)){
                loadBaseBookmarksHTML();
            } else {
                doLoad(loadURL);
            }
        }

    }


    /**
     * Loads the template with null base and history URLs, which WebView reports as about:blank,
     * one of the values isNewTab treats as a new tab.
     */
    public void loadBaseBookmarksHTML(){
        webView.loadDataWithBaseURL(null, actBrowser.getBookmarksTemplate(), "text/html", "UTF-8", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The dialog copies currentAdUrls at the moment it opens; tapping any row only dismisses it.
     */
    private void showAdBlockList(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mainActivity);
        builderSingle.setTitle("Blocked Ads");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1);
        arrayAdapter.addAll(currentAdUrls);
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * The ad-block icon stays visible when its tag holds a non-empty string; the other status
     * icons and refresh are always hidden here.
     */
    private void hideTopSheetTools() {
        bookmarkStatus.setVisibility(View.GONE);
        if (adBlockStatus.getTag() == null || adBlockStatus.getTag().toString().length() == 0){
            adBlockStatus.setVisibility(View.GONE);
        }
        proxyMode.setVisibility(View.GONE);
        securityStatus.setVisibility(View.GONE);
        goRefresh.setVisibility(View.GONE);

    }

    /**
     * On a new tab the bookmark, refresh and security icons stay hidden. Refresh is also held back
     * while the progress bar is visible. The ad-block and proxy icons are always shown.
     */
    public void showTopSheetTools() {
        if (isNewTab()){

        } else {
            bookmarkStatus.setVisibility(View.VISIBLE);

        }

        if (isNewTab() || progressBar.getVisibility() == View.VISIBLE){

        } else {
            goRefresh.setVisibility(View.VISIBLE);
        }
        adBlockStatus.setVisibility(View.VISIBLE);
        proxyMode.setVisibility(View.VISIBLE);
        if (!isNewTab()){
            securityStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the refresh button as the signal. It is hidden by hideTopSheetTools while editing, but
     * also from onPageStarted until onPageFinished and after a refresh tap, so a loaded page in
     * those states also returns true.
     */
    public boolean isURLFocused() {
        // If refresh is visible, url is no longer focused
        return !isNewTab() && goRefresh.getVisibility() == View.GONE;
    }


    private void doLoad(String url) {
        closeKeyboard();
        if (url.contains(" ") || !url.contains(".")){
            webView.loadUrl(getSearchURL(url));
        } else {
            String pageUrl = url;
            if (!(pageUrl.startsWith("http://") || pageUrl.startsWith("https://")) && !pageUrl.startsWith("file://")) {
                pageUrl = (actBrowser.isShouldHttps() ? "https://" : "http://") + pageUrl;
            }
            if (!url.startsWith("file://"))
                SHOULD_ADD_TO_HISTORY = true;
            webView.loadUrl(pageUrl);
        }
    }

    /**
     * The clear button shows only when the field has text and also has focus.
     */
    private void showClearIfRequired(){
        if (webViewURL.getText().toString().length() > 0 && webViewURL.hasFocus()){
            clearText.setVisibility(View.VISIBLE);
        } else {
            clearText.setVisibility(View.GONE);
        }
    }

    /**
     * The int stored under the default-engine key picks the prefix from getSearchEngineURLs, and
     * the query is appended with Uri.encode, so "a b" becomes "a%20b". Only engine index 0 also
     * gets "&subid=" followed by the product_short_code string resource.
     */
    private String getSearchURL(String query){
        String url = actBrowser.getSearchEngineURLs()[tinyDB.getInt(actBrowser.getDefaultSearchEngine())] + Uri.encode(query);
        if (tinyDB.getInt(actBrowser.getDefaultSearchEngine()) == 0){
            String subId = mainActivity.getString(UtilMethods.getStringId(mainActivity, "product_short_code", packageName));
            url = url + "&subid=" + subId;
        }
        return url;
    }
    

    /**
     * Any exception is swallowed, including the one thrown when the activity has no focused view;
     * sheetTopBar then does not take focus.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && mainActivity.getCurrentFocus().getWindowToken() != null)
                inputManager.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), 0);
            sheetTopBar.requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * True before a WebView exists, while it has no URL, or when its URL is about:blank or
     * ActBrowser.NEW_TAB, with case ignored in the comparisons.
     */
    public boolean isNewTab(){
        if (webView == null || webView.getUrl() == null)
            return true;

        return webView.getUrl().equalsIgnoreCase("about:blank") || webView.getUrl().equalsIgnoreCase(ActBrowser.NEW_TAB);
    }




    /**
     * Sets up settings and cookies, then installs the page client, the chrome client, the download
     * listener and the swipe-refresh handler that together drive every indicator in this tab.
     */
    private void doWebViewSettings() {


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they have expired, and uses the
        // network only on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        Log.d(TAG, webSettings.getUserAgentString());
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(mainActivity.getFilesDir().getPath());
        
        // From Lollipop onward, third-party cookies are allowed for this WebView; older versions
        // can only turn on cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);
            
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // adUrls belongs to this client and is never cleared, so a URL judged to be an ad on any
        // page of this tab is blocked later without asking AdBlocker again. blockedAdsCount is per
        // page.
        webView.setWebViewClient(new Browser(){
            private List<String> adUrls = Collections.synchronizedList(new ArrayList<String>());
            // Changed only on the UI thread: reset in onPageStarted and incremented in the
            // runnable posted from shouldInterceptRequest.
            int blockedAdsCount = 0;



            // Runs when a page finishes. It updates the title and address field, then the
            // bookmark, progress, security and badge indicators, then the back and forward
            // buttons, and finally history.
            public void onPageFinished(WebView webView, String url) {
                if (actBrowser.isBrowserOpen()){
                    updateTitle(TabFragment.this, webView.getTitle());
                }

                // A new tab shows an empty address and cannot be pulled to refresh; any other page
                // shows its URL and the refresh button.
                if (isNewTab()){
                    webViewURL.setText("");
                    mySwipeRefreshLayout.setEnabled(false);
                    bookmarkStatus.setVisibility(View.GONE);
                } else {
                    mySwipeRefreshLayout.setEnabled(true);
                    webViewURL.setText(webView.getUrl());
                    goRefresh.setVisibility(View.VISIBLE);
                }

                if (actBrowser.isBookmarked(webView.getUrl())){
                    bookmarkStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "bookmark_added", packageName));
                } else {
                    bookmarkStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "bookmark_add", packageName));
                }

                if (!isNewTab()){
                    bookmarkStatus.setVisibility(View.VISIBLE);
                }


                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);

                if (mySwipeRefreshLayout.isRefreshing())
                    mySwipeRefreshLayout.setRefreshing(false);


                if (isNewTab()) {
                    securityStatus.setVisibility(View.GONE);
                } else {
                    // The lock icon depends only on whether the final URL starts with "https".
                    if (webView.getUrl().startsWith("https")){
                        securityStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_status_secure", packageName));
                    } else {
                        securityStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_status_unsecure", packageName));
                    }
                    securityStatus.setVisibility(View.VISIBLE);
                }

                loadingComplete = true;
                if (actBrowser.isShouldBlockAds()){
                    updateBadgeValue();
                }
                try {

                    // Back and forward are disabled and dimmed to half alpha whenever WebView has
                    // nowhere to go.
                    goBackButton.setAlpha(webView.canGoBack() ? 1f : 0.5f);
                    goBackButton.setEnabled(webView.canGoBack());
                    goForwardButton.setAlpha(!webView.canGoForward() ? 0.5f : 1f);
                    goForwardButton.setEnabled(webView.canGoForward());
                } catch (Exception ee) {
                    Log.e(TAG, ee.toString());
                }
                // The flag stays set through any finish that arrives before progress reaches 100,
                // so history gets the URL current at a later finish that reports 100.
                if (SHOULD_ADD_TO_HISTORY && webView.getProgress() == 100) {
                    SHOULD_ADD_TO_HISTORY = false;

                    Log.d(TAG, "Add to history: " + webView.getUrl());
                    actBrowser.addToHistory(webView.getUrl());
                }

            }

            // Resets per-page state before loading: the progress bar and loading icons appear, the
            // address field is cleared, the ad list and count go to zero, and refresh is hidden.
            public void onPageStarted(WebView webView, String loadingURL, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                bookmarkStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_status_loading", packageName));
                webViewURL.setText("");
                loadingComplete = false;
                securityStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_status_loading", packageName));

                blockedAdsCount = 0;
                currentAdUrls.clear();
                goRefresh.setVisibility(View.GONE);
                if (actBrowser.isShouldBlockAds()){
                    updateBadgeValue();
                }

                super.onPageStarted(webView, loadingURL, favicon);
            }

            private void updateBadgeValue() {
                adBlockStatus.setBadgeValue(blockedAdsCount);
            }


            // Blank pages, the new-tab page and anything starting with "data" skip both the ad
            // check and the proxy fetch.
            private boolean isURLEmpty(String url) {
                return (url.equalsIgnoreCase("about:blank") || url.equalsIgnoreCase(ActBrowser.NEW_TAB) || url.startsWith("data"));
            }



            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();
                if (isURLEmpty(url))
                    return super.shouldInterceptRequest(view, request);

                if (actBrowser.isShouldBlockAds()){
                    // Checks the tab's cache of known ad URLs first and asks AdBlocker only on a
                    // miss.
                    boolean isAd = adUrls.contains(url);
                    if (!isAd)
                        isAd = AdBlocker.getInstance().isAd(request);
                    
                    if (isAd){
                        if (!adUrls.contains(url)){
                            adUrls.add(url);
                        }
                        // requests come on the WebView's network threads; the page's list, count and
                        // badge live on the UI thread
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentAdUrls.add(url);
                                blockedAdsCount++;
                                updateBadgeValue();
                            }
                        });
                    }

                    if (isAd){
                        // AdBlocker's empty resource is returned in place of the real response, so
                        // the ad is never fetched.
                        return AdBlocker.createEmptyResource();
                    }
                }

                // Tor mode: fetch the request through the local SOCKS proxy
                if (actBrowser.getProxyMode() == 2) {
                    try {
                        String realUrl = url.split("#")[0];
                        SocketAddress addr = new InetSocketAddress("localhost", 9050);
                        Proxy proxy = new Proxy(Proxy.Type.SOCKS, addr);
                        HttpURLConnection uc = (HttpURLConnection) new URL(realUrl).openConnection(proxy);
                        // These defaults are set first; the headers copied from the WebView's
                        // request come after and replace any header with the same name.
                        uc.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                        uc.setRequestProperty("Accept", "*/*");
                        uc.setRequestMethod(request.getMethod());
                        for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                            uc.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                        // HttpURLConnection follows no redirect between http and https, and a
                        // WebResourceResponse cannot carry one: it is followed here, through the proxy too
                        if (uc.getResponseCode() / 100 == 3 && uc.getHeaderField("Location") != null) {
                            uc = (HttpURLConnection) new URL(uc.getURL(), uc.getHeaderField("Location")).openConnection(proxy);
                            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                                uc.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        // Status 400 and above reads the error stream. A null stream becomes an
                        // empty one so the response always has a body.
                        InputStream body = uc.getResponseCode() >= 400 ? uc.getErrorStream() : uc.getInputStream();
                        if (body == null)
                            body = new ByteArrayInputStream(new byte[0]);
                        InputStream is = new BufferedInputStream(body);

                        // The charset comes from Content-Type: "text/html; charset=UTF-8" gives
                        // "UTF-8", and a missing charset or unparseable header gives null.
                        MediaType type = uc.getContentType() == null ? null : MediaType.parse(uc.getContentType());
                        String encode = type == null || type.charset() == null ? null : type.charset().name();
                        uc.getHeaderFields();
                        Map<String, String> head = new HashMap<>();
                        // For a header sent more than once, getHeaderField returns only the last
                        // value, so the map holds one value per name.
                        for (String key : uc.getHeaderFields().keySet()) {
                            head.put(key, uc.getHeaderField(key));
                        }
                        // The MIME type is the part of Content-Type before "; ", so "text/html;
                        // charset=UTF-8" gives "text/html"; a missing or empty header gives
                        // "text/plain".
                        String mime = uc.getContentType() == null || uc.getContentType().isEmpty() ? "text/plain" : uc.getContentType().split("; ")[0];
                        return new WebResourceResponse(mime, encode, uc.getResponseCode(), uc.getResponseMessage(), head, is);
                    } catch (Exception e) {
                        // Schemes other than http and https fall through to the default handling
                        // below after a failure.
                        Log.d(TAG, "tor exception: " + e.toString());
                        String scheme = request.getUrl().getScheme();
                        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                            // Never let a network request bypass the SOCKS proxy in Tor mode
                            return AdBlocker.createEmptyResource();
                        }
                    }
                }

                
                
                return super.shouldInterceptRequest(view, request);
            }

        });

        // MyWebClient handles fullscreen video; this subclass also sends page progress to the bar
        // and the title.
        webView.setWebChromeClient(new MyWebClient(){
            public void onProgressChanged(WebView view, int progress) {
                // Only while the page is loading: the title becomes "Loading ..." if the sheet is
                // open, and the address field follows the WebView's URL. The bar gets every
                // progress value.
                if (!loadingComplete) {
                    if (isBrowserOpen()){
                        updateTitle(TabFragment.this, "Loading ...");
                    }
                    webViewURL.setText(view.getUrl());
                }
                progressBar.setProgress(progress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // the DownloadManager takes only http and https addresses (not blob: or data:)
                if (!URLUtil.isNetworkUrl(url)) {
                    actBrowser.showToast("This file can't be downloaded");
                    return;
                }
                // Without permission, only the request dialog is shown and this download is not
                // queued.
                if (isDownloadPermissionAdded()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    // The file name is guessed from the URL, Content-Disposition and MIME type,
                    // and the file is saved to the public Downloads folder.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    actBrowser.showToast("Downloading File");
                } else {
                    requestDownloadPermission();
                }
            }
        });

        // The refresh spinner started by the swipe is stopped in onPageFinished.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
            }
        );


    }


    /**
     * From Android Q on, this returns true without a check; below that, it is true only when
     * WRITE_EXTERNAL_STORAGE is granted.
     */
    private boolean isDownloadPermissionAdded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return !(getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        }
    }


    /**
     * Asks through the host activity with request code 1.
     */
    private void requestDownloadPermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
        );
    }



    public boolean isAdBlockReady() {
        return AdBlocker.getInstance().isAdBlockInit();
    }

    /**
     * Returns an empty string before onViewCreated has found the WebView.
     */
    public String getTitle(){
        if (webView == null)
            return "";
        return webView.getTitle();
    }

    public String getCurrentURL() {
        return webView.getUrl();
    }

    /**
     * Besides the back/forward list, this clears the SSL choices, form data and the whole cache,
     * including files on disk.
     */
    public void clearHistory() {
        webView.goBackOrForward(Integer.MIN_VALUE);
        webView.clearSslPreferences();
        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * Sets the ad-block and proxy icons from the current settings. Turning blocking off also
     * resets the badge to 0. Proxy modes 1 and 2 each have their own icon, and any other value
     * shows the off icon.
     */
    public void updateTabStuff() {
        if (actBrowser.isShouldBlockAds()){
            adBlockStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_ads_blocked", packageName));
        } else {
            adBlockStatus.setImageResource(UtilMethods.getImageResource(mainActivity, "browser_ads_warning", packageName));
            adBlockStatus.setBadgeValue(0);
        }

        if (actBrowser.getProxyMode() == 1){
            proxyMode.setImageResource(UtilMethods.getImageResource(mainActivity, "ic_proxy_on", packageName));
        } else if (actBrowser.getProxyMode() == 2){
            proxyMode.setImageResource(UtilMethods.getImageResource(mainActivity, "ic_proxy_tor", packageName));
        } else {
            proxyMode.setImageResource(UtilMethods.getImageResource(mainActivity, "ic_proxy_off", packageName));
        }
    }

    private void updateTitle(TabFragment tabFragment, String title){
        actBrowser.updateTitle(tabFragment, title);
    }

    private boolean isBrowserOpen() {
        return actBrowser.isBrowserOpen();
    }


    /**
     * Returns whether a back step was taken, so the caller can handle back itself when the WebView
     * has no history.
     */
    public boolean didBrowserGoBack(){
        if (webView.canGoBack()){
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }



    private void goBackIfPossible(){
        if (webView.canGoBack()){
            webView.goBack();
        }
    }

    private void goForwardIfPossible(){
        if (webView.canGoForward()){
            webView.goForward();
        }
    }

    private void goHome(){
        Log.e(TAG, "goHome");
        webView.loadUrl(actBrowser.getHomePage());
    }



    /**
     * Shows fullscreen video by adding the page's custom view over the activity's decor view. The
     * system UI flags and requested orientation are saved first so onHideCustomView can restore
     * them.
     */
    public class MyWebClient extends WebChromeClient {

        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        public Bitmap getDefaultVideoPoster() {
            if (mainActivity == null) {
                return null;
            } else {
                return BitmapFactory.decodeResource(mainActivity.getApplicationContext().getResources(), 2130837573);
            }
        }

        /**
         * Requires a custom view to be showing: it removes that view, restores the UI flags,
         * action bar and orientation, then notifies the saved callback and drops it.
         */
        public void onHideCustomView() {
            ((FrameLayout) mainActivity.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            mainActivity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            if (mainActivity.getActionBar() != null)
                mainActivity.getActionBar().show();
            mainActivity.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while a view is already displayed hides the current one and ignores
            // the new view.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mCustomView.setBackgroundColor(Color.BLACK);
            // The original values are saved before anything changes, because onHideCustomView
            // restores exactly these.
            this.mOriginalSystemUiVisibility = mainActivity.getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = mainActivity.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            FrameLayout frameLayout = (FrameLayout) mainActivity.getWindow().getDecorView();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayout.addView(this.mCustomView, layoutParams);
            mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (mainActivity.getActionBar() != null)
                mainActivity.getActionBar().hide();
        }
    }

    /**
     * Saves a snapshot for later calls to getCurrentScreen. That value is null until this runs,
     * and again if the capture fails.
     */
    public void createCurrentScreen() {
        lastRecordedScreen = doCreateCurrentScreen();
    }

    public Bitmap getCurrentScreen(){
        return lastRecordedScreen;
    }

    private Bitmap doCreateCurrentScreen(){
        try {
            // The drawing cache is on only for the capture. If it yields null, resize throws and
            // the catch returns null.
            webView.setDrawingCacheEnabled(true);
            webView.getDrawingCache();
            Bitmap bitmap = resize(webView.getDrawingCache(), 900, 900);
            webView.setDrawingCacheEnabled(false);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scales the image to fit the box while keeping its proportions; a box with a side of 0 or
     * less returns the image unchanged. With the square 900×900 box the else branch always runs,
     * so the width is set to 900 and the height follows: a 1080×1920 capture becomes 900×1600.
     */
    private Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            float width = image.getWidth();
            float height = image.getHeight();
            float aspectRatio = width / height;
            if (((float) maxWidth) / ((float) maxHeight) > 1.0f) {
                maxWidth = (int) (((float) maxHeight) * aspectRatio);
            } else {
                maxHeight = (int) (((float) maxWidth) / aspectRatio);
            }
            return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, true);
        }
        return image;
    }




    /**
     * At the top of the page the bar is shown and pull-to-refresh is enabled, except on a new tab.
     * Any other scroll position disables it, so swipes inside the page do not reload it.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (scrollY == 0){
            if (sheetTopBar.getVisibility() != View.VISIBLE)
                sheetTopBar.setVisibility(View.VISIBLE);


            if (!isNewTab())
                mySwipeRefreshLayout.setEnabled(true);
        } else {
            mySwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Left empty; the interface requires it and down events need no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An UP scroll hides the top bar unless auto-hide is turned off in settings; a DOWN scroll
        // always brings it back.
        if (scrollState == ScrollState.UP){
            if (sheetTopBar.getVisibility() == View.VISIBLE && !actBrowser.isShouldNotAutoHide())
                sheetTopBar.setVisibility(View.GONE);
        } else if (scrollState == ScrollState.DOWN){
            if (sheetTopBar.getVisibility() != View.VISIBLE)
                sheetTopBar.setVisibility(View.VISIBLE);
        }
    }
}
