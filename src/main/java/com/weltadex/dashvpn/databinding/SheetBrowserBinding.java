/*
 * Binds the browser sheet, whose LinearLayout root (also held as sheetBrowser) contains a
 * FrameLayout held as tabPlaceholder. The inflate overloads hand the inflated tree to bind. bind
 * requires that one child and otherwise throws a NullPointerException naming its id.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class SheetBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sheetBrowser;

  @NonNull
  public final FrameLayout tabPlaceholder;

  private SheetBrowserBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout sheetBrowser,
      @NonNull FrameLayout tabPlaceholder) {
    this.rootView = rootView;
    this.sheetBrowser = sheetBrowser;
    this.tabPlaceholder = tabPlaceholder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, which bind casts;
    // attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.sheet_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBrowserBinding bind(@NonNull View rootView) {
    // Here the root is cast before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException before tab_placeholder is checked.
    LinearLayout sheetBrowser = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.tab_placeholder;
      FrameLayout tabPlaceholder = rootView.findViewById(id);
      if (tabPlaceholder == null) {
        break missingId;
      }

      return new SheetBrowserBinding((LinearLayout) rootView, sheetBrowser, tabPlaceholder);
    }
    // With a single lookup, id can only hold R.id.tab_placeholder at this point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
