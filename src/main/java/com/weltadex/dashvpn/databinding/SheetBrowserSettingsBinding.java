/*
 * Exposes the browser settings sheet's widgets as typed fields: three TextViews, four Buttons, a
 * close ImageView and three SwitchMaterial toggles, with the LinearLayout root also held as
 * sheetBrowserSettings. Inflating through either overload ends in bind. bind resolves eleven
 * children by id in declaration order and constructs the binding only when every one is present.
 * The first absent view stops the search and its resource name goes into a NullPointerException,
 * so callers get either a complete binding or an exception.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SheetBrowserSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView browserMode;

  @NonNull
  public final Button btnClearBookmarks;

  @NonNull
  public final Button btnClearHistory;

  @NonNull
  public final Button btnClearRecents;

  @NonNull
  public final Button btnResetSettings;

  @NonNull
  public final ImageView closeSettings;

  @NonNull
  public final TextView homepage;

  @NonNull
  public final TextView searchEngine;

  @NonNull
  public final LinearLayout sheetBrowserSettings;

  @NonNull
  public final SwitchMaterial switchAdblock;

  @NonNull
  public final SwitchMaterial switchAutohide;

  @NonNull
  public final SwitchMaterial switchHttps;

  /**
   * The constructor is private, so instances come only from bind, after every view argument has
   * been checked for null.
   */
  private SheetBrowserSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView browserMode, @NonNull Button btnClearBookmarks,
      @NonNull Button btnClearHistory, @NonNull Button btnClearRecents,
      @NonNull Button btnResetSettings, @NonNull ImageView closeSettings,
      @NonNull TextView homepage, @NonNull TextView searchEngine,
      @NonNull LinearLayout sheetBrowserSettings, @NonNull SwitchMaterial switchAdblock,
      @NonNull SwitchMaterial switchAutohide, @NonNull SwitchMaterial switchHttps) {
    this.rootView = rootView;
    this.browserMode = browserMode;
    this.btnClearBookmarks = btnClearBookmarks;
    this.btnClearHistory = btnClearHistory;
    this.btnClearRecents = btnClearRecents;
    this.btnResetSettings = btnResetSettings;
    this.closeSettings = closeSettings;
    this.homepage = homepage;
    this.searchEngine = searchEngine;
    this.sheetBrowserSettings = sheetBrowserSettings;
    this.switchAdblock = switchAdblock;
    this.switchAutohide = switchAutohide;
    this.switchHttps = switchHttps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBrowserSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root is inflated detached and without layout params derived
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBrowserSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the layout's own root rather than the
    // parent, which bind needs for its casts and lookups. Attaching is a separate step and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_browser_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBrowserSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order below decides which id is reported. With both homepage and switch_https missing,
    // the break at homepage fires first, id stays R.id.homepage, and switch_https is never looked
    // up.
    missingId: {
      id = R.id.browser_mode;
      TextView browserMode = rootView.findViewById(id);
      if (browserMode == null) {
        break missingId;
      }

      id = R.id.btn_clear_bookmarks;
      Button btnClearBookmarks = rootView.findViewById(id);
      if (btnClearBookmarks == null) {
        break missingId;
      }

      id = R.id.btn_clear_history;
      Button btnClearHistory = rootView.findViewById(id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btn_clear_recents;
      Button btnClearRecents = rootView.findViewById(id);
      if (btnClearRecents == null) {
        break missingId;
      }

      id = R.id.btn_reset_settings;
      Button btnResetSettings = rootView.findViewById(id);
      if (btnResetSettings == null) {
        break missingId;
      }

      id = R.id.close_settings;
      ImageView closeSettings = rootView.findViewById(id);
      if (closeSettings == null) {
        break missingId;
      }

      id = R.id.homepage;
      TextView homepage = rootView.findViewById(id);
      if (homepage == null) {
        break missingId;
      }

      id = R.id.search_engine;
      TextView searchEngine = rootView.findViewById(id);
      if (searchEngine == null) {
        break missingId;
      }

      // The root cast sits between the search_engine and switch_adblock lookups, so a
      // non-LinearLayout root throws ClassCastException only after the first eight children were
      // found.
      LinearLayout sheetBrowserSettings = (LinearLayout) rootView;

      // The toggles are assigned as SwitchMaterial, so the layout must declare that class or a
      // subclass for these ids, or the assignment from findViewById throws ClassCastException.
      id = R.id.switch_adblock;
      SwitchMaterial switchAdblock = rootView.findViewById(id);
      if (switchAdblock == null) {
        break missingId;
      }

      id = R.id.switch_autohide;
      SwitchMaterial switchAutohide = rootView.findViewById(id);
      if (switchAutohide == null) {
        break missingId;
      }

      id = R.id.switch_https;
      SwitchMaterial switchHttps = rootView.findViewById(id);
      if (switchHttps == null) {
        break missingId;
      }

      return new SheetBrowserSettingsBinding((LinearLayout) rootView, browserMode, btnClearBookmarks,
          btnClearHistory, btnClearRecents, btnResetSettings, closeSettings, homepage, searchEngine,
          sheetBrowserSettings, switchAdblock, switchAutohide, switchHttps);
    }
    // getResourceName yields the full package:type/entry form, so the message identifies both the
    // package and the id entry that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
