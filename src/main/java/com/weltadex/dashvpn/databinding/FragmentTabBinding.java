/*
 * Holds typed references to the browser tab screen's views from the fragment_tab layout: the URL
 * field, the navigation and status icons, the two sheet bars, the swipe-refresh wrapper, the web
 * view and its progress bar. Both inflate overloads build the view tree and hand it to bind, which
 * looks up each of the eighteen children by id and stops at the first one that is absent. An
 * instance therefore exists only when every reference is filled. The fields are final and set once
 * in the private constructor, so code holding the binding can read them without null checks.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.weltadex.browser.NestedWebView;
import com.weltadex.dashvpn.R;

import ru.nikartm.support.ImageBadgeView;

public final class FragmentTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageBadgeView adBlockStatus;

  @NonNull
  public final ImageView bookmarkStatus;

  @NonNull
  public final AutoCompleteTextView browserUrl;

  @NonNull
  public final ImageView clearText;

  @NonNull
  public final ImageView goBack;

  @NonNull
  public final ImageView goBookmarks;

  @NonNull
  public final ImageView goForward;

  @NonNull
  public final ImageView goHome;

  @NonNull
  public final ImageView goNewTab;

  @NonNull
  public final ImageView goSettings;

  @NonNull
  public final ImageView proxyStatus;

  @NonNull
  public final ImageView securityStatus;

  @NonNull
  public final LinearLayout sheetBottombar;

  @NonNull
  public final LinearLayout sheetTopBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final ImageView tabRefresh;

  @NonNull
  public final NestedWebView webView;

  @NonNull
  public final ProgressBar webViewProgress;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; it stores the
   * arguments as given without checking them.
   */
  private FragmentTabBinding(@NonNull LinearLayout rootView,
      @NonNull ImageBadgeView adBlockStatus, @NonNull ImageView bookmarkStatus,
      @NonNull AutoCompleteTextView browserUrl, @NonNull ImageView clearText,
      @NonNull ImageView goBack, @NonNull ImageView goBookmarks, @NonNull ImageView goForward,
      @NonNull ImageView goHome, @NonNull ImageView goNewTab, @NonNull ImageView goSettings,
      @NonNull ImageView proxyStatus, @NonNull ImageView securityStatus,
      @NonNull LinearLayout sheetBottombar, @NonNull LinearLayout sheetTopBar,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull ImageView tabRefresh,
      @NonNull NestedWebView webView, @NonNull ProgressBar webViewProgress) {
    this.rootView = rootView;
    this.adBlockStatus = adBlockStatus;
    this.bookmarkStatus = bookmarkStatus;
    this.browserUrl = browserUrl;
    this.clearText = clearText;
    this.goBack = goBack;
    this.goBookmarks = goBookmarks;
    this.goForward = goForward;
    this.goHome = goHome;
    this.goNewTab = goNewTab;
    this.goSettings = goSettings;
    this.proxyStatus = proxyStatus;
    this.securityStatus = securityStatus;
    this.sheetBottombar = sheetBottombar;
    this.sheetTopBar = sheetTopBar;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tabRefresh = tabRefresh;
    this.webView = webView;
    this.webViewProgress = webViewProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps only the layout params its XML gives it and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to build matching layout params, and attaching is left to
    // the next step so it follows attachToParent. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id currently being searched, so when a lookup returns null the break
    // leaves the block with that id still set, and the lines after the block report it by name.
    // Lookups run in a fixed order, so if both go_back and webView are missing, only go_back is
    // reported.
    missingId: {
      id = R.id.ad_block_status;
      // findViewById searches rootView and its descendants, and its generic result is cast to the
      // declared type. A view with this id but of another class throws ClassCastException instead
      // of breaking out.
      ImageBadgeView adBlockStatus = rootView.findViewById(id);
      if (adBlockStatus == null) {
        break missingId;
      }

      id = R.id.bookmark_status;
      ImageView bookmarkStatus = rootView.findViewById(id);
      if (bookmarkStatus == null) {
        break missingId;
      }

      id = R.id.browser_url;
      AutoCompleteTextView browserUrl = rootView.findViewById(id);
      if (browserUrl == null) {
        break missingId;
      }

      id = R.id.clear_text;
      ImageView clearText = rootView.findViewById(id);
      if (clearText == null) {
        break missingId;
      }

      id = R.id.go_back;
      ImageView goBack = rootView.findViewById(id);
      if (goBack == null) {
        break missingId;
      }

      id = R.id.go_bookmarks;
      ImageView goBookmarks = rootView.findViewById(id);
      if (goBookmarks == null) {
        break missingId;
      }

      id = R.id.go_forward;
      ImageView goForward = rootView.findViewById(id);
      if (goForward == null) {
        break missingId;
      }

      id = R.id.go_home;
      ImageView goHome = rootView.findViewById(id);
      if (goHome == null) {
        break missingId;
      }

      id = R.id.go_new_tab;
      ImageView goNewTab = rootView.findViewById(id);
      if (goNewTab == null) {
        break missingId;
      }

      id = R.id.go_settings;
      ImageView goSettings = rootView.findViewById(id);
      if (goSettings == null) {
        break missingId;
      }

      id = R.id.proxy_status;
      ImageView proxyStatus = rootView.findViewById(id);
      if (proxyStatus == null) {
        break missingId;
      }

      id = R.id.security_status;
      ImageView securityStatus = rootView.findViewById(id);
      if (securityStatus == null) {
        break missingId;
      }

      id = R.id.sheetBottombar;
      LinearLayout sheetBottombar = rootView.findViewById(id);
      if (sheetBottombar == null) {
        break missingId;
      }

      id = R.id.sheetTopBar;
      LinearLayout sheetTopBar = rootView.findViewById(id);
      if (sheetTopBar == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.tab_refresh;
      ImageView tabRefresh = rootView.findViewById(id);
      if (tabRefresh == null) {
        break missingId;
      }

      id = R.id.webView;
      NestedWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewProgress;
      ProgressBar webViewProgress = rootView.findViewById(id);
      if (webViewProgress == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast requires the root itself to be
      // a LinearLayout, otherwise it throws ClassCastException.
      return new FragmentTabBinding((LinearLayout) rootView, adBlockStatus, bookmarkStatus,
          browserUrl, clearText, goBack, goBookmarks, goForward, goHome, goNewTab, goSettings,
          proxyStatus, securityStatus, sheetBottombar, sheetTopBar, swipeRefreshLayout, tabRefresh,
          webView, webViewProgress);
    }
    // getResourceName gives the qualified name of the failing id in package:type/entry form, so
    // the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
