/*
 * Runs an in-app tabbed browser inside the host Activity. It wires three bottom sheets (settings,
 * tabs, bookmarks) and keeps a list of Tab objects, one of which holds the visible TabFragment.
 * Preferences, history, bookmarks and recents are saved through TinyDB, with the lists stored as
 * Gson JSON. The constructor must run first: it finds views by name, prepares settings, bookmarks
 * and the tab list in that order, attaches listeners, opens the first tab and loads autocomplete
 * history two seconds later. Tabs call back in to record history, bookmarks and titles, and the
 * host Activity, cast to TabHandler, hears about tab changes, ad blocking, paywalls and quitting.
 */
package com.weltadex.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.weltadex.browser.bookmarks.BookmarkModel;
import com.weltadex.browser.bookmarks.BookmarksAdapter;
import com.weltadex.browser.bookmarks.FetchPlist;
import com.weltadex.browser.bookmarks.RecentsModel;
import com.weltadex.browser.bookmarks.TopSitesModel;
import com.weltadex.browser.tabs.Tab;
import com.weltadex.browser.tabs.TabFragment;
import com.weltadex.browser.tabs.TabHandler;
import com.weltadex.browser.tabs.TabsAdapter;
import com.weltadex.common.util.TinyDB;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.torproject.jni.TorService;

/**
 * Keeps all its state in instance fields, except the autocomplete history list, which is static.
 * Every public method assumes the constructor has finished, so that tabsList, the sheet behaviors
 * and activeTab are set.
 */
public class ActBrowser {

    private static final String TAG = ActBrowser.class.getSimpleName();
    /**
     * Used as the scheme prefix for a typed homepage that has no scheme while the HTTPS setting is
     * off.
     */
    public static final String DEFAULT_PROTOCOL = "http://";

    public static final String HTTPS_PROTOCOL = "https://";
    /**
     * The asset page every first tab opens on. getStartingPage also hands it to tabs opened from
     * the tabs sheet.
     */
    public static final String NEW_TAB = "file:///android_asset/bookmarks_template.html";

    /**
     * Static, so every ActBrowser instance shares it. It stays null until prepareBrowserHistory
     * first runs.
     */
    private static ArrayList<String> history = null;
    /**
     * TinyDB keys. The LOADED_DEFAULT_HISTORY flag records that the seed history from resources
     * has been saved once, so later runs read the saved list instead.
     */
    private final String LOADED_DEFAULT_HISTORY = "loaded_default_history";
    private final String BROWSER_HISTORY = "browser_history";
    public static final String LOADED_DEFAULT_BOOKMARKS = "loaded_default_bookmarks";
    public static final String BOOKMARKS_LIST = "bookmarks_list";
    private final String CUSTOM_HOME_PAGE = "custom_home_page";
    private final String DEFAULT_SEARCH_ENGINE = "default_search_engine";
    public final String DEFAULT_BROWSER_MODE = "default_browser_mode";
    /**
     * The value is stored inverted: true means the top bar must not auto-hide. The switch
     * therefore shows the negation of the stored value.
     */
    private final String SHOULD_NOT_AUTO_HIDE ="should_not_auto_hide";
    private final String SHOULD_HTTPS ="should_https";
    /**
     * Holds the recents list as JSON. addToRecents trims this list to at most ten entries.
     */
    private final String RECENTS_LIST ="recents_list";
    public static final String TOPSITES_LIST ="topsites_list";


    /**
     * Kept index-aligned with searchEngines. The settings spinner saves only a position, so add or
     * reorder entries in both arrays together.
     */
    final String[] searchEngineURLs = {"https://duckduckgo.com/?q=", "https://www.google.com/search?&q=", "https://www.bing.com/search?q=", "https://search.yahoo.com/search?p=", "https://metager.org/meta/meta.ger3?eingabe=", "https://www.youtube.com/results?search_query="};
    final String[] searchEngines = {"DuckDuckGo", "Google", "Bing", "Yahoo", "Metager", "YouTube"};
    /**
     * The array position is the stored DEFAULT_BROWSER_MODE value that toggleProxyMode acts on: 1
     * starts the ActAPI proxy, 2 starts TorService, and 0 leaves the proxy reset.
     */
    final String[] browserModes = {"Native", "VPN Proxy", "TOR"};

    private LinearLayout browserSheet;
    /**
     * Null when the constructor gets -1 for startupLayout. openBrowser and closeBrowser then skip
     * the sheet, and isBrowserOpen reports true.
     */
    private BottomSheetBehavior browserSheetBehavior;
    private String packageName;
    private Context context;
    private BroadcastReceiver torStatusReceiver;
    private int fragmentPlaceHolder;
    private int fragmentTab;
    private Activity mainActivity;

    private TinyDB tinyDB;
    /**
     * Cached copies of the settings. They are refreshed from TinyDB (and, for ad blocking, from
     * the host) in prepareSettingsItems and updated by the switch listeners.
     */
    private boolean shouldNotAutoHide;
    private boolean shouldHttps;
    private boolean shouldBlockAds;
    private SwitchMaterial switchAdBlock, switchHttps, switchAutoHide;
    private TextView  txtSearchEngine, txtBrowserMode;
    /**
     * The fragment currently shown. activeTabObject is the Tab that wraps it, and every tab switch
     * must update both.
     */
    TabFragment activeTab;
    Tab activeTabObject;
    private AutoSuggestAdapter historyAdapter;
    private ImageView closeSettings;
    private Button resetDefaults, clearHistory, clearBookmarks, clearRecents;

    private LinearLayout browserSettingsSheet;
    private BottomSheetBehavior browserSettingsBehavior;
    private TextView txtHomePage;

    /**
     * The same list instance is handed to BookmarksAdapter in prepareBookmarks. Code mutates it in
     * place and then calls notifyDataSetChanged, because assigning a new list would leave the
     * adapter showing the old one.
     */
    private ArrayList<BookmarkModel> bookmarksList = new ArrayList<>();
    private ArrayList<RecentsModel> recentsList = new ArrayList<>();
    /**
     * The host activity cast to TabHandler. The constructor throws ClassCastException if the
     * activity does not implement it.
     */
    TabHandler handlerActivity;
    ConstraintLayout tabs_sheet;
    BottomSheetBehavior tabsSheetBehavior;
    GridView tabsListView;
    /**
     * Shared with TabsAdapter, so list order is the order of the tabs grid, and tab indexes from
     * grid clicks index this list directly.
     */
    ArrayList<Tab> tabsList;
    TabsAdapter tabsAdapter;

    LinearLayout bookmarks_sheet;
    ListView bookmarksListView;
    BottomSheetBehavior bookmarksSheetBehavior;
    /**
     * Layout resource ids for one bookmark row and one tab cell, passed through to the adapters.
     */
    int bookmarksListItem;
    private int tabListItem;
    BookmarksAdapter bookmarksAdapter;
    ImageView closeBookmarksButton;

    Button tabCloseAll, tabDone;
    ImageView tabNewTab;

    /**
     * All int parameters are resource ids in the host's layout. startupLayout may be -1 when the
     * browser does not sit in its own collapsible sheet.
     */
    public ActBrowser(final Activity mainActivity, int startupLayout, int fragmentPlaceHolder, int fragmentTab, int browserSettingsItems, int tabsSheetLayout, int singleTabItem, int bookmarksSheetLayout, int singleBookmarkItem) {
        this.mainActivity = mainActivity;
        this.fragmentTab = fragmentTab;
        this.fragmentPlaceHolder = fragmentPlaceHolder;
        this.tabListItem = singleTabItem;
        this.bookmarksListItem = singleBookmarkItem;
        this.handlerActivity = (TabHandler) mainActivity;

        // With -1, browserSheet stays null and is passed as null to every TabFragment.
        if (startupLayout != -1) {
            browserSheet = mainActivity.findViewById(startupLayout);
            browserSheetBehavior = BottomSheetBehavior.from(browserSheet);
        }

        packageName = mainActivity.getPackageName();
        // The application context backs TinyDB, the WebView databases, cookies and the Tor
        // receiver. Dialogs, toasts and spinners use the activity instead, because they need a
        // themed UI context.
        context = mainActivity.getApplicationContext();
        tinyDB = new TinyDB(context);

        browserSettingsSheet = mainActivity.findViewById(browserSettingsItems);
        browserSettingsBehavior = BottomSheetBehavior.from(browserSettingsSheet);

        // Child views are looked up with UtilMethods.getResId using these id names, so each sheet
        // layout must contain views with exactly these names.
        switchHttps = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "switch_https", packageName));
        switchAdBlock = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "switch_adblock", packageName));
        switchAutoHide = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "switch_autohide", packageName));
        txtHomePage = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "homepage", packageName));
        txtSearchEngine = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "search_engine", packageName));
        txtBrowserMode = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "browser_mode", packageName));
        closeSettings = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "close_settings", packageName));
        resetDefaults = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "btn_reset_settings", packageName));
        clearHistory = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "btn_clear_history", packageName));
        clearBookmarks = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "btn_clear_bookmarks", packageName));
        clearRecents = browserSettingsSheet.findViewById(UtilMethods.getResId(mainActivity, "btn_clear_recents", packageName));

        // The tabs sheet holds the tab grid and its Close All, New Tab and Done controls.
        tabs_sheet = mainActivity.findViewById(tabsSheetLayout);
        tabsSheetBehavior = BottomSheetBehavior.from(tabs_sheet);
        tabsListView = tabs_sheet.findViewById(UtilMethods.getResId(mainActivity, "tabs_list", packageName));
        tabCloseAll = tabs_sheet.findViewById(UtilMethods.getResId(mainActivity, "tab_btn_clear_all", packageName));
        tabNewTab = tabs_sheet.findViewById(UtilMethods.getResId(mainActivity, "tab_btn_new_tab", packageName));
        tabDone = tabs_sheet.findViewById(UtilMethods.getResId(mainActivity, "tab_btn_done", packageName));

        bookmarks_sheet = mainActivity.findViewById(bookmarksSheetLayout);
        bookmarksSheetBehavior = BottomSheetBehavior.from(bookmarks_sheet);
        bookmarksListView = bookmarks_sheet.findViewById(UtilMethods.getResId(mainActivity, "bookmarks_list", packageName));
        closeBookmarksButton = bookmarks_sheet.findViewById(UtilMethods.getResId(mainActivity, "close_bookmarks_btn", packageName));

        // The order matters. prepareSettingsItems calls setChecked on the switches before their
        // listeners exist, so the initial values trigger no toast, no save and no ad-block check
        // while activeTab is still null. prepareTabsList creates tabsList before postTabsInit and
        // startBrowser use it.
        prepareSettingsItems();
        prepareBookmarks();
        prepareTabsList();
        postTabsInit();

        switchAutoHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch means "auto-hide on", so the stored flag is its negation.
                shouldNotAutoHide = !isChecked;
                tinyDB.putBoolean(SHOULD_NOT_AUTO_HIDE, shouldNotAutoHide);
                showToast("Settings Updated");
            }
        });

        switchHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shouldHttps = isChecked;
                tinyDB.putBoolean(SHOULD_HTTPS, shouldHttps);
                showToast("Settings Updated");
            }
        });

        switchAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A non-null tag means mainActivityAdblockToggle is changing the switch. Returning
                // here keeps that change from being echoed back to the host through
                // adblockToggled.
                if (switchAdBlock.getTag() != null){
                    return;
                }

                // If the active tab's blocker isn't ready, the switch is forced back off. That
                // setChecked(false) re-enters this listener with false, but the same guard returns
                // early again. activeTab is non-null here because startBrowser runs before any
                // user interaction.
                if(!activeTab.isAdBlockReady()){
                    UtilMethods.showToast(mainActivity, "Ad Block not ready");
                    switchAdBlock.setChecked(false);
                    return;
                }
                // When the paywall applies, the host shows it and the switch is reverted (without
                // coming back here), so shouldBlockAds and the tabs are left unchanged.
                if(UtilMethods.isAdBlockPaywall()){
                    handlerActivity.showAdblockPaywall();
                    mainActivityAdblockToggle(shouldBlockAds);
                    return;
                }

                // Tabs read this value through isShouldBlockAds. updateAllTabs makes each tab
                // re-apply its settings.
                shouldBlockAds = isChecked;
                Log.d(TAG, "adblock state changed to "+shouldBlockAds);
                handlerActivity.adblockToggled(shouldBlockAds);
                updateAllTabs();
                showToast("Settings Updated");
            }
        });

        //dirty hack to handle main activity adblock toggle, helps break infinite or duplicate loops
        switchAdBlock.setTag(null);

        txtHomePage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNewHomePageDialog();
            }
        });
        txtSearchEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSearchEngineDialog();
            }
        });
        txtBrowserMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBrowserModeDialog();
            }
        });

        closeSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSettings();
            }
        });

        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears each tab's back/forward history first, then deletes the WebView
                // databases, cookies and web storage for the whole app.
                for(Tab tab : tabsList){
                    tab.getTabFragment().clearHistory();
                }
                context.deleteDatabase("webview.db");
                context.deleteDatabase("webviewCache.db");

                // On API 21 and later, removeAllCookies works asynchronously and its callback is
                // left empty. Older versions use the synchronous removeAllCookie. Both paths
                // create the CookieSyncManager instance first.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(context);
                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                        }
                    });
                } else {
                    CookieSyncManager.createInstance(context);
                    CookieManager.getInstance().removeAllCookie();
                }

                WebStorage.getInstance().deleteAllData();
                showToast("Complete history wiped successfully!");
                // Drops the typed history, so the suggestion adapter is rebuilt from the seed and
                // re-attached to every tab's URL field. refreshPageIfNecessary then re-renders
                // any open new-tab page.
                tinyDB.remove(LOADED_DEFAULT_HISTORY);
                prepareBrowserHistory();
                refreshPageIfNecessary();
            }
        });

        clearBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the list in place so the adapter sees the change, and saves the empty
                // list. Tabs on the new-tab page are re-rendered because that page embeds the
                // bookmarks HTML.
                bookmarksList.clear();
                putBookmarkList(ActBrowser.BOOKMARKS_LIST, bookmarksList);
                showToast("Bookmarks wiped successfully!");
                refreshPageIfNecessary();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookmarksAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        clearRecents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recents are shown only on the new-tab page, not in an adapter, so saving the
                // list and re-rendering that page is enough.
                recentsList.clear();
                putRecentsList(RECENTS_LIST, recentsList);
                showToast("Recent sites wiped successfully!");
                refreshPageIfNecessary();
            }
        });

        resetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the keys makes the getters fall back to their defaults. The ad-block
                // state is not touched, because it comes from the host.
                tinyDB.remove(SHOULD_HTTPS);
                tinyDB.remove(CUSTOM_HOME_PAGE);
                tinyDB.remove(SHOULD_NOT_AUTO_HIDE);
                tinyDB.remove(DEFAULT_BROWSER_MODE);
                tinyDB.remove(DEFAULT_SEARCH_ENGINE);
                // prepareSettingsItems re-reads the settings and sets the switches. Its listeners
                // are attached by now, so any switch whose state changes also saves and toasts
                // through its own listener.
                prepareSettingsItems();
                showToast("Reset Settings To Default");
            }
        });

        closeBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBookmarks();
            }
        });

        // Needs tabsList and tabsAdapter from prepareTabsList. It creates the first tab on the
        // NEW_TAB page and makes it active.
        startBrowser();

        // Loads history two seconds after construction on the UI thread. prepareBrowserHistory
        // attaches the adapter only to tabs whose fragment and webViewURL are already non-null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareBrowserHistory();
                    }
                });
            }
        },2000);
    }

    /**
     * Used when the host changes ad blocking itself, and to revert the switch when the paywall
     * applies. The "toggle" tag makes the switch listener return at once, so there is no paywall
     * check, no toast and no adblockToggled callback. The field and the tabs are then updated
     * directly.
     */
    public void mainActivityAdblockToggle(boolean shouldBlockAds){
        switchAdBlock.setTag("toggle");
        switchAdBlock.setChecked(shouldBlockAds);
        switchAdBlock.setTag(null);
        this.shouldBlockAds = shouldBlockAds;
        updateAllTabs();
    }

    /**
     * Re-renders only the tabs whose fragment reports it is on the new-tab page, so they pick up
     * changed bookmarks or recents. Other tabs keep their page.
     */
    private void refreshPageIfNecessary(){
        for (Tab tab : tabsList) {
            if(tab.getTabFragment().isNewTab()){
                tab.getTabFragment().loadBaseBookmarksHTML();
            }
        }
    }

    /**
     * Returns an empty string until ParseHomeTemplate has loaded. Otherwise the three placeholder
     * tokens in the template are replaced by the HTML built from top sites, bookmarks and recents.
     * For example, the BOOKMARKS_HTML token becomes one anchor per bookmark.
     */
    public String getBookmarksTemplate() {
        String bookmarksTemplate = "";
        if (ParseHomeTemplate.getInstance().isIsInit()) {
            bookmarksTemplate = ParseHomeTemplate.getInstance().getHomePage()
                    .replace("BOOKMARKS_HTML", bookmarksToHTML())
                    .replace("TOP_SITES_HTML", topsitesToHtml())
                    .replace("RECENT_SITES_HTML", recentsToHTML());
        }else {
            Log.d(TAG, "home template not ready");
        }
        return bookmarksTemplate;
    }

    /**
     * Uses FetchPlist's list once that has loaded, otherwise the last list saved as JSON under
     * TOPSITES_LIST. With neither available, the result is an empty string.
     */
    private String topsitesToHtml() {
        StringBuffer shortcutBuffer = new StringBuffer();
        ArrayList<TopSitesModel> topSitesList = new ArrayList<>();
        if(FetchPlist.getInstance().isIsInit()){
            topSitesList = FetchPlist.getInstance().getTopSitesList();
        }else {
            topSitesList = getTopSitesList(TOPSITES_LIST);
        }
        for (TopSitesModel topSite : topSitesList) {
            // The URL and title are HTML-escaped, so a title such as A&B is written as A&amp;B.
            // The image text goes into the data URI unchanged.
            shortcutBuffer.append(ParseHomeTemplate.BASE64_LINK_FORMAT.replace("[[LINK]]", TextUtils.htmlEncode(topSite.getUrl())).replace("[[TITLE]]", TextUtils.htmlEncode(topSite.getTitle())).replace("[[IMAGE]]", topSite.getImage()));
            Log.d(TAG, "Added top site");
        }
        return shortcutBuffer.toString();
    }

    /**
     * Anchors follow list order, which is the order bookmarks were added.
     */
    private String bookmarksToHTML() {
        StringBuffer shortcutBuffer = new StringBuffer();
        for (BookmarkModel bookmarkModel : bookmarksList) {
            shortcutBuffer.append(ParseHomeTemplate.BASE64_LINK_FORMAT.replace("[[LINK]]", TextUtils.htmlEncode(bookmarkModel.getPageURL())).replace("[[TITLE]]", TextUtils.htmlEncode(bookmarkModel.getPageTitle())).replace("[[IMAGE]]", bookmarkModel.getBase64Image()));
            Log.d(TAG, "Added bookmark");
        }
        return shortcutBuffer.toString();
    }

    /**
     * Anchors come out newest first, because addToRecents inserts at index 0.
     */
    private String recentsToHTML() {
        StringBuffer shortcutBuffer = new StringBuffer();
        for (RecentsModel recent : recentsList) {
            shortcutBuffer.append(ParseHomeTemplate.BASE64_LINK_FORMAT.replace("[[LINK]]", TextUtils.htmlEncode(recent.getPageURL())).replace("[[TITLE]]", TextUtils.htmlEncode(recent.getPageTitle())).replace("[[IMAGE]]", recent.getBase64Image()));
            Log.d(TAG, "Added bookmark");
        }
        return shortcutBuffer.toString();
    }

    public String[] getSearchEngineURLs() {
        return searchEngineURLs;
    }

    public String[] getSearchEngines() {
        return searchEngines;
    }

    /**
     * The first run seeds history from the default_browser_history string-array resource, saves it
     * and sets the flag. Later runs read the saved list. A fresh AutoSuggestAdapter is created
     * each time.
     */
    public void prepareBrowserHistory() {
        history = new ArrayList<>();
        if (!tinyDB.getBoolean(LOADED_DEFAULT_HISTORY)) {
            String[] defaults = mainActivity.getResources().getStringArray(mainActivity.getResources().getIdentifier("default_browser_history", "array", packageName));
            Collections.addAll(history, defaults);
            tinyDB.putListString(BROWSER_HISTORY, history);
            tinyDB.putBoolean(LOADED_DEFAULT_HISTORY, true);
        }else {
            history = tinyDB.getListString(BROWSER_HISTORY);
        }
        Log.d(TAG, "added "+history.size()+" items to history");
        historyAdapter = new AutoSuggestAdapter(mainActivity, android.R.layout.select_dialog_item, history);
        for (Tab tab : tabsList) {
            if(tab.getTabFragment() != null && tab.getTabFragment().webViewURL != null){
                // A threshold of 2 means suggestions appear once two characters have been typed.
                tab.getTabFragment().webViewURL.setThreshold(2);
                tab.getTabFragment().webViewURL.setAdapter(historyAdapter);
            }
        }
    }

    public int getTabsCount(){
        return tabsList.size();
    }

    /**
     * ArrayList.contains is case-sensitive, so "Example.com" and "example.com" are kept as
     * separate entries. The list is saved, and the rebuilt adapter is set on every tab. Recents
     * are updated even when the URL was already present.
     */
    public void addToHistory(String url) {
        if (!history.contains(url)) {
            history.add(url);
            tinyDB.putListString(BROWSER_HISTORY, history);
            historyAdapter = new AutoSuggestAdapter(mainActivity, android.R.layout.select_dialog_item, history);
            for (Tab tab : tabsList) {
                tab.getTabFragment().webViewURL.setAdapter(historyAdapter);
            }
        }
        addToRecents();
    }

    /**
     * Reads the URL from the active tab's WebView and skips about:blank. It iterates over a copy
     * so entries can be removed from recentsList without a ConcurrentModificationException.
     * Matching ignores case.
     */
    private void addToRecents(){
        String currentURL = activeTab.webView.getUrl();
        if(currentURL.equalsIgnoreCase("about:blank")){
            return;
        }
        ArrayList<RecentsModel> copy = new ArrayList<RecentsModel>(recentsList);
        for(RecentsModel m :  copy){
            if(m.getPageURL().equalsIgnoreCase(currentURL)){
                recentsList.remove(m);
            }
        }
        Log.d(TAG, "Adding to recents :"+activeTabObject.getPageURL());
        // Captures a fresh screenshot before the model is built from the Tab's title, URL and
        // screenshot.
        activeTabObject.getTabFragment().createCurrentScreen();
        recentsList.add(0, new RecentsModel(activeTabObject.getPageTitle(), activeTabObject.getPageURL(), activeTabObject.getBase64Screenshot()));
        // Keeps at most ten recents. With ten stored, the new entry makes eleven, and removing
        // index 10 drops the oldest.
        if(recentsList.size() > 10){
            recentsList.remove(10);
        }
        putRecentsList(RECENTS_LIST, recentsList);
    }

    /**
     * Loads recents and bookmarks from TinyDB. The adapter is set on the UI thread.
     */
    private void prepareBookmarks() {
        recentsList = getRecentsList(RECENTS_LIST);
        bookmarksList = getBookmarkList(BOOKMARKS_LIST);
        bookmarksAdapter = new BookmarksAdapter(mainActivity, bookmarksList, bookmarksListItem);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookmarksListView.setAdapter(bookmarksAdapter);
            }
        });
        // While the bookmarks sheet is expanded, the tabs sheet can't be dragged or hidden. Both
        // are unlocked again on collapse.
        bookmarksSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    tabsSheetBehavior.setDraggable(true);
                    tabsSheetBehavior.setHideable(true);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    tabsSheetBehavior.setDraggable(false);
                    tabsSheetBehavior.setHideable(false);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        // Tapping a bookmark opens it in a new tab and closes the sheet.
        bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, long id) {
                BookmarkModel bookmarkModel = bookmarksList.get(position);
                addNewTab(bookmarkModel.getPageURL());
                closeBookmarks();
            }
        });
        // A long press removes the bookmark by its URL. Returning true consumes the press, so no
        // click follows.
        bookmarksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final BookmarkModel bookmarkModel = bookmarksList.get(position);
                removeBookmark(bookmarkModel.getPageURL());
                bookmarksAdapter.notifyDataSetChanged();
                showToast("Bookmark Removed");
                return true;
            }
        });

    }

    /**
     * While expanded, the settings sheet can't be dragged or hidden, so it closes through the
     * close button. Note that each call registers another callback, and resetDefaults also calls
     * this method.
     */
    private void prepareSettingsItems(){

        browserSettingsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    browserSettingsBehavior.setHideable(false);
                    browserSettingsBehavior.setDraggable(false);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    browserSettingsBehavior.setHideable(true);
                    browserSettingsBehavior.setDraggable(true);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        txtHomePage.setText(getHomePage());
        txtSearchEngine.setText(getSearchEngine());
        txtBrowserMode.setText(getBrowserMode());


        // Switches are set from the stored flags. The ad-block state comes from the host, not from
        // TinyDB.
        shouldNotAutoHide = tinyDB.getBoolean(SHOULD_NOT_AUTO_HIDE);
        switchAutoHide.setChecked(!shouldNotAutoHide);

        shouldHttps = tinyDB.getBoolean(SHOULD_HTTPS);
        switchHttps.setChecked(shouldHttps);

        shouldBlockAds = handlerActivity.getAdBlockStatus();
        switchAdBlock.setChecked(shouldBlockAds);
    }

    /**
     * The screenshot always comes from the active tab, whatever pageUrl is, and
     * createCurrentScreen runs just before it is read. Duplicates are not checked here;
     * isBookmarked lets callers test first.
     */
    public void addBookmark(String pageTitle, String pageUrl) {
        activeTab.createCurrentScreen();
        BookmarkModel bookmarkModel = new BookmarkModel(pageTitle, pageUrl, activeTabObject.getBase64Screenshot());
        bookmarksList.add(bookmarkModel);
        putBookmarkList(ActBrowser.BOOKMARKS_LIST, bookmarksList);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookmarksAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds the first entry whose URL matches ignoring case. The break stops the scan there, then
     * the entry, if any, is removed and the list is saved.
     */
    public void removeBookmark(String url){
        int pos = -1;
        for(BookmarkModel model : bookmarksList){
            if(model.getPageURL().equalsIgnoreCase(url)){
                pos = bookmarksList.indexOf(model);
                break;
            }
        }
        if (pos >= 0) {
            bookmarksList.remove(pos);
        }
        putBookmarkList(ActBrowser.BOOKMARKS_LIST, bookmarksList);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookmarksAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Matching ignores case, so the same URL with different capitals counts as bookmarked.
     */
    public boolean isBookmarked(String url){
        boolean bookmarked = false;
        for(BookmarkModel model : bookmarksList){
            if(model.getPageURL().equalsIgnoreCase(url)){
                bookmarked = true;
                break;
            }
        }
        return bookmarked;
    }

    /**
     * Each tab re-applies the current settings. Every Tab in the list must still have its fragment
     * set.
     */
    public void updateAllTabs(){
        for(Tab tab : tabsList){
            tab.getTabFragment().updateTabStuff();
        }
    }

    public boolean isShouldBlockAds() {
        return shouldBlockAds;
    }

    public boolean isShouldHttps(){
        return this.shouldHttps;
    }

    public void openBrowser(){
        if (browserSheetBehavior != null) {
            browserSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Reports open when there is no outer sheet at all, since the browser is then always on
     * screen.
     */
    public boolean isBrowserOpen(){
        return browserSheetBehavior == null || browserSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Collapsing the sheet also makes the active tab's top bar visible again if auto-hide had
     * hidden it.
     */
    public void closeBrowser() {
        if (browserSheetBehavior != null) {
            browserSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if(activeTab.sheetTopBar.getVisibility() != View.VISIBLE){
            activeTab.sheetTopBar.setVisibility(View.VISIBLE);
        }
    }

    public void openBookmarks(){
        bookmarksSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isBookmarksOpen(){
        return bookmarksSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeBookmarks(){
        bookmarksSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Captures a screenshot of the active tab so its cell shows the current page. The sheet is
     * locked while expanded, and the tabs sheet callback unlocks it on collapse.
     */
    public void openTabsList(){
        if(activeTab != null){
            activeTab.createCurrentScreen();
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabsAdapter.notifyDataSetChanged();
            }
        });
        tabsSheetBehavior.setDraggable(false);
        tabsSheetBehavior.setHideable(false);
        tabsSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isTabsListOpen(){
        return tabsSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeTabsList(){
        tabsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void openSettings(){
        browserSettingsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isSettingsOpen(){
        return browserSettingsBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeSettings(){
            browserSettingsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Both calls delegate to the active tab, which must be non-null.
     */
    public boolean didBrowserGoBack(){
        return activeTab.didBrowserGoBack();
    }

    public String getTitle(){
        return activeTab.getTitle();
    }

    public boolean isShouldNotAutoHide(){
        return this.shouldNotAutoHide;
    }

    /**
     * Both casts require the host to be an AppCompatActivity. The action bar may be null, and
     * callers check for that.
     */
    private ActionBar getSupportActionBar(){
        return ((AppCompatActivity)mainActivity).getSupportActionBar();
    }

    private FragmentManager getSupportFragmentManager(){
        return ((AppCompatActivity)mainActivity).getSupportFragmentManager();
    }

    /**
     * Starts from the AppConfig value for browser_default_homepage, falling back to the literal
     * shown. A stored custom homepage that is not empty wins.
     */
    public String getHomePage() {
        String serverHomePage = AppConfig.getString("browser_default_homepage", "https://vidcloud9.com");
        if(!tinyDB.getString(CUSTOM_HOME_PAGE).equalsIgnoreCase("")){
            serverHomePage = tinyDB.getString(CUSTOM_HOME_PAGE);
        }
        return serverHomePage;
    }

    /**
     * Closing the active tab first moves focus away from it. For any other tab, only the removal
     * below runs.
     */
    public void closeTabFromList(int tabIndex) {
        Tab tab = tabsList.get(tabIndex);
        if(activeTab == tab.getTabFragment()){
            //closing an active tab
            if(tabsList.size() == 1){
               //last tab was closed, restart browser with new tab screen
                removeTabFragment(activeTabObject);
                activeTabObject.getTabFragment().webView = null;
                activeTabObject.setTabFragment(null);
                tabsList.remove(activeTabObject);
                startBrowser();
                closeTabsList();
                return;
            }else {
                //more than one tabs remaining
                int currentPos = tabsList.indexOf(tab);
                // Moves to the next tab, wrapping at the end. With three tabs, closing index 2
                // gives (2+1)%3 = 0, the first tab. closeList is false because the sheet stays
                // open.
                int nextPos = (currentPos + 1) % tabsList.size();
                openTab(nextPos, false);
            }
        }
        // The closed tab's fragment leaves the FragmentManager, and clearing the fragment and its
        // webView links before removal keeps the closed tab from holding them. The grid is then
        // refreshed on the UI thread.
        removeTabFragment(tab);
        tab.getTabFragment().webView = null;
        tab.setTabFragment(null);
        tabsList.remove(tab);
        handlerActivity.newTabAdded();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void removeTabFragment(Tab tab) {
        getSupportFragmentManager().beginTransaction().remove(tab.getTabFragment()).commitNowAllowingStateLoss();
    }

    /**
     * activeTab must still point at the old fragment when the transaction hides it, so it is
     * reassigned afterwards. commitNowAllowingStateLoss applies the hide/show at once, even after
     * state has been saved.
     */
    private void openTab(int position, boolean closeList){
        resetActiveTab();
        Tab tab = tabsList.get(position);
        tab.setCurrentTab(true);
        activeTabObject = tab;
        TabFragment tabFragment = tab.getTabFragment();
        getSupportFragmentManager().beginTransaction().hide(activeTab).show(tabFragment).commitNowAllowingStateLoss();
        // Gives the outgoing tab a thumbnail if it has none yet.
        if(activeTab.getCurrentScreen() == null) {
            activeTab.createCurrentScreen();
        }
        activeTab = tabFragment;
        if(closeList && isTabsListOpen()){
            closeTabsList();
        }
        handlerActivity.newTabAdded();
    }

    private void postTabsInit(){
        // Tapping the tab that is already active just closes the list.
        tabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(activeTab == tabsList.get(position).getTabFragment()){
                    closeTabsList();
                }else {
                    openTab(position, true);
                }
            }
        });
        tabCloseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the button's tag is "goback", it quits the browser. Otherwise it drops
                // every tab and starts one fresh new-tab page.
                if(tabCloseAll.getTag() != null && tabCloseAll.getTag().toString().equalsIgnoreCase("goback")){
                    handlerActivity.quitBrowser();
                }else {
                    for (Tab tab : tabsList) {
                        removeTabFragment(tab);
                        tab.getTabFragment().webView = null;
                    }
                    tabsList.clear();
                    startBrowser();
                    closeTabsList();
                    handlerActivity.newTabAdded();
                }
            }
        });
        tabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTabsList();
            }
        });
        // Opens the NEW_TAB page in a new tab and closes the list.
        tabNewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewTab(getStartingPage());
                closeTabsList();
            }
        });
    }

    /**
     * The adapter gets this ActBrowser along with the shared list. The adapter is set on the UI
     * thread.
     */
    private void prepareTabsList() {
        tabsList = new ArrayList<>();
        tabsAdapter = new TabsAdapter(mainActivity, this, tabsList, tabListItem);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabsListView.setAdapter(tabsAdapter);
            }
        });

        // Expanding shows "Tab List" as the action bar title. Collapsing restores the active
        // page's title and unlocks the sheet that openTabsList locked.
        tabsSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_EXPANDED){
                    if(getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("Tab List");
                    }
                }else if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                    if(activeTab != null && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(activeTab.webView.getTitle());
                    }
                    tabsSheetBehavior.setDraggable(true);
                    tabsSheetBehavior.setHideable(true);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Both methods do nothing safely before any tab exists.
     */
    public boolean isURLFocused(){
        if(activeTab != null){
            return activeTab.isURLFocused();
        }
        return false;
    }

    public void showURLTools(){
        if(activeTab != null){
            activeTab.showTopSheetTools();
        }
    }

    /**
     * Adds the fragment without hiding another, so it is used only when tabsList is empty, at
     * startup or after every tab has been closed. The fragment tag and the Tab id are the same
     * millisecond timestamp.
     */
    private void startBrowser(){
        activeTab = new TabFragment(mainActivity, this,packageName, browserSheet, fragmentTab, NEW_TAB);
        String tag = String.valueOf(System.currentTimeMillis());
        getSupportFragmentManager().beginTransaction()
                .add(fragmentPlaceHolder, activeTab, tag)
                .commitNowAllowingStateLoss();
        Tab tab = new Tab(tag, activeTab);
        tabsList.add(tab);
        activeTabObject = tab;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The outgoing tab gets a screenshot first. Adding the new fragment and hiding the old one
     * happen in one synchronous transaction. Any exception is only logged.
     */
    public void addNewTab(String url){
        try {
            resetActiveTab();
            activeTab.createCurrentScreen();
            String tag = String.valueOf(System.currentTimeMillis());
            TabFragment tabFragment = new TabFragment(mainActivity, this, packageName, browserSheet, fragmentTab, url);
            Tab tab = new Tab(tag, tabFragment);
            tabsList.add(tab);
            getSupportFragmentManager().beginTransaction()
                    .hide(activeTab)
                    .add(fragmentPlaceHolder, tabFragment, tag)
                    .commitNowAllowingStateLoss();
            activeTab = tabFragment;
            activeTabObject = tab;
            handlerActivity.newTabAdded();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tabsAdapter.notifyDataSetChanged();
                    // Rebuilding history here attaches the suggestion adapter to the new tab's URL
                    // field, if that field exists yet.
                    prepareBrowserHistory();
                }
            });
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clears the current flag on every Tab. The caller then marks the tab that becomes current.
     */
    private void resetActiveTab(){
        for (Tab tab : tabsList) {
            tab.setCurrentTab(false);
        }
    }

    /**
     * Only the visible tab may change the action bar title, so background tabs that finish loading
     * leave it alone.
     */
    public void updateTitle(TabFragment tabFragment, String pageTitle){
        if(activeTab == tabFragment) {
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(pageTitle);
            }
        }
    }

    /**
     * The stored int under DEFAULT_SEARCH_ENGINE is a position in searchEngines; for example, a
     * stored 1 selects the second entry. A stored index past the end of the array is reset to 0
     * and saved.
     */
    private String getSearchEngine() {
        String search = getDefaultSearchEngine();
        int index = tinyDB.getInt(search);
        if (this.searchEngines.length <= index) {
            index = 0;
            tinyDB.putInt(search, 0);
        }
        return this.searchEngines[index];
    }

    /**
     * Returns the raw stored index, 0 to 2 as set by the browser mode dialog.
     */
    public int getProxyMode() {
        return tinyDB.getInt(DEFAULT_BROWSER_MODE);
    }

    private String getBrowserMode(){
        int browserModeInt = tinyDB.getInt(DEFAULT_BROWSER_MODE);
        return browserModes[browserModeInt];
    }

    public void adBlockMessage(){
        showToast((shouldBlockAds)?"Ad Block is On":"Ad Block is Off");
    }

    /**
     * The 20dp margin is converted to pixels with the screen density; at density 2.0 that gives
     * 40px.
     */
    private void getNewHomePageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Set New Homepage");
        int padding = 20;
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (padding*scale);
        final EditText input = new EditText(mainActivity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(ActBrowser.this.getHomePage());
        input.setSingleLine();
        FrameLayout container = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpAsPixels;
        params.rightMargin = dpAsPixels;
        params.topMargin = dpAsPixels;
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = input.getText().toString();
                if (!url.startsWith(ActBrowser.DEFAULT_PROTOCOL) && !url.startsWith(ActBrowser.HTTPS_PROTOCOL)
                        && !url.startsWith("www.")) {
                    url = (shouldHttps)?ActBrowser.HTTPS_PROTOCOL + url: ActBrowser.DEFAULT_PROTOCOL + url;
                }
                txtHomePage.setText(url);
                tinyDB.putString(CUSTOM_HOME_PAGE, url);
                showToast("Settings Updated");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * The spinner always starts at position 0 rather than the current engine. On OK, the chosen
     * position is saved under the same key getSearchEngine reads.
     */
    private void getSearchEngineDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Change Search Engine");
        int padding = 20;
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (padding*scale);
        FrameLayout container = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpAsPixels;
        params.rightMargin = dpAsPixels;
        params.topMargin = dpAsPixels;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, this.searchEngines);
        final Spinner sp = new Spinner(mainActivity);
        sp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sp.setAdapter(adapter);
        sp.setLayoutParams(params);
        container.addView(sp);
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int engine = sp.getSelectedItemPosition();
                txtSearchEngine.setText(searchEngines[engine]);
                tinyDB.putInt(getDefaultSearchEngine(), engine);
                showToast("Settings Updated");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Unlike the search dialog, this spinner starts at the stored mode.
     */
    public void getBrowserModeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Change Browser Mode");
        int padding = 20;
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (padding*scale);
        FrameLayout container = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpAsPixels;
        params.rightMargin = dpAsPixels;
        params.topMargin = dpAsPixels;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, this.browserModes);
        final Spinner sp = new Spinner(mainActivity);
        sp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sp.setAdapter(adapter);
        sp.setSelection(tinyDB.getInt(DEFAULT_BROWSER_MODE));
        sp.setLayoutParams(params);
        container.addView(sp);
        builder.setView(container);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A sponsored account shows the proxy paywall and drops the choice, so the stored
                // mode stays as it was.
                if (ActAPI.isSponsored()) {
                    handlerActivity.showProxyPaywall();
                } else {
                    int browserMode = sp.getSelectedItemPosition();
                    txtBrowserMode.setText(browserModes[browserMode]);
                    // The mode must be saved before toggleProxyMode, because that method reads it
                    // back from TinyDB.
                    tinyDB.putInt(DEFAULT_BROWSER_MODE, browserMode);
                    toggleProxyMode();
                    updateAllTabs();
                    showToast("Settings Updated");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Always resets the proxy first, so switching to mode 0 leaves no proxy set. Mode 1 reports by
     * toast whether ActAPI started the proxy.
     */
    public void toggleProxyMode(){
        ActAPI.resetProxy(context);
        int proxyMode = tinyDB.getInt(DEFAULT_BROWSER_MODE);
        Log.d(TAG, "browser mode - "+proxyMode);
        if(proxyMode == 1) {
            Log.d(TAG, "proxy mode on");
            //Web proxy mode
            if(ActAPI.setProxy(context)){
                showToast("Proxy started");
            }else {
                showToast("Proxy failed to start");
            }
        }else if(proxyMode == 2){
            //TOR mode
            startTor();
        }

    }

    /**
     * Each call replaces the receiver that shows each Tor status broadcast as a toast. The
     * service is started only if it is not already running.
     */
    private void startTor(){
        if (torStatusReceiver != null)
            context.unregisterReceiver(torStatusReceiver);
        context.registerReceiver(torStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(TorService.EXTRA_STATUS);
                showToast("Tor: "+status);
            }
        }, new IntentFilter(TorService.ACTION_STATUS));
        if (!isMyServiceRunning(context, TorService.class)) {
            Intent torIntent = new Intent(context , TorService.class);
            context.startService(torIntent);
        }
    }

    /**
     * Matches on class name among the running services. Since Android 8, getRunningServices lists
     * only the caller's own services, which is enough for TorService in this app.
     */
    private boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void showToast(final String message){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves the whole list as one JSON string under the key, replacing the previous value.
     */
    public void putRecentsList(String key, ArrayList<RecentsModel> recentsList) {
        Gson gson = new Gson();
        String json = gson.toJson(recentsList);
        tinyDB.putString(key, json);
    }

    /**
     * An empty stored string means nothing has been saved, so a new empty list is returned. The
     * TypeToken keeps the element type that erasure would lose, so Gson builds RecentsModel
     * objects.
     */
    public ArrayList<RecentsModel> getRecentsList(String key) {
        if(tinyDB.getString(key).equalsIgnoreCase("")){
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<RecentsModel>>(){}.getType();
        return gson.fromJson(tinyDB.getString(key), type);
    }

    /**
     * Follows the same pattern for top sites. This is the fallback topsitesToHtml uses when
     * FetchPlist hasn't loaded.
     */
    public ArrayList<TopSitesModel> getTopSitesList(String key) {
        if(tinyDB.getString(key).equalsIgnoreCase("")){
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<TopSitesModel>>(){}.getType();
        return gson.fromJson(tinyDB.getString(key), type);
    }

    /**
     * Callers pass bookmarksList itself after each change, so the saved JSON mirrors what the
     * adapter shows.
     */
    public void putBookmarkList(String key, ArrayList<BookmarkModel> bookmarksList) {
        Gson gson = new Gson();
        String json = gson.toJson(bookmarksList);
        tinyDB.putString(key, json);
    }

    /**
     * An empty stored string gives an empty list. Otherwise Gson parses the JSON into
     * BookmarkModel entries in the saved order.
     */
    public ArrayList<BookmarkModel> getBookmarkList(String key) {
        if(tinyDB.getString(key).equalsIgnoreCase("")){
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<BookmarkModel>>(){}.getType();
        return gson.fromJson(tinyDB.getString(key), type);
    }

    /**
     * Returns the TinyDB key, not an engine name; the chosen engine's index is stored under it.
     */
    public String getDefaultSearchEngine(){
        return DEFAULT_SEARCH_ENGINE;
    }

    /**
     * New tabs opened from the tabs sheet start on the bookmarks template asset.
     */
    public String getStartingPage(){
        return NEW_TAB;
    }
}
