/*
 * Binds a sheet holding a WebView, a ProgressBar, a RelativeLayout (topLayout), a title TextView
 * and a close icon, all inside a LinearLayout root also held as sheetWebview. Both inflate
 * overloads end in bind. bind resolves five children by id in a fixed order and builds the binding
 * only when all exist. Otherwise it reports the first missing id by name in a
 * NullPointerException.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class SheetWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView actionClose;

  @NonNull
  public final TextView sheetTitle;

  @NonNull
  public final LinearLayout sheetWebview;

  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar webViewProgress;

  private SheetWebviewBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionClose,
      @NonNull TextView sheetTitle, @NonNull LinearLayout sheetWebview,
      @NonNull RelativeLayout topLayout, @NonNull WebView webView,
      @NonNull ProgressBar webViewProgress) {
    this.rootView = rootView;
    this.actionClose = actionClose;
    this.sheetTitle = sheetTitle;
    this.sheetWebview = sheetWebview;
    this.topLayout = topLayout;
    this.webView = webView;
    this.webViewProgress = webViewProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root is inflated detached, without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root itself for bind to cast. attachToParent true then
    // requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.sheet_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetWebviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.action_close;
      ImageView actionClose = rootView.findViewById(id);
      if (actionClose == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = rootView.findViewById(id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The root cast comes after the action_close and sheet_title lookups, so a wrong root type
      // fails with ClassCastException only when those two exist.
      LinearLayout sheetWebview = (LinearLayout) rootView;

      id = R.id.top_layout;
      RelativeLayout topLayout = rootView.findViewById(id);
      if (topLayout == null) {
        break missingId;
      }

      // The WebView is required like the others. A layout without it makes bind throw with the
      // webView id name instead of returning a binding with a null field.
      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewProgress;
      ProgressBar webViewProgress = rootView.findViewById(id);
      if (webViewProgress == null) {
        break missingId;
      }

      return new SheetWebviewBinding((LinearLayout) rootView, actionClose, sheetTitle, sheetWebview,
          topLayout, webView, webViewProgress);
    }
    // id holds whichever lookup ran last. For example, it holds R.id.top_layout when actionClose
    // and sheetTitle were found but topLayout was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
