/*
 * Binds the tabs sheet: a ConstraintLayout root, held again as sheetTabs, containing clear-all and
 * done buttons, a new-tab icon and a GridView of tabs. Both inflate overloads funnel into bind.
 * bind casts the root first and then resolves the four children by id. It throws a
 * NullPointerException with the resource name of the first one not found.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class SheetTabsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout sheetTabs;

  @NonNull
  public final Button tabBtnClearAll;

  @NonNull
  public final Button tabBtnDone;

  @NonNull
  public final ImageView tabBtnNewTab;

  @NonNull
  public final GridView tabsList;

  /**
   * The constructor is private, so instances come only from bind, after each view argument has
   * been checked for null.
   */
  private SheetTabsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout sheetTabs, @NonNull Button tabBtnClearAll,
      @NonNull Button tabBtnDone, @NonNull ImageView tabBtnNewTab, @NonNull GridView tabsList) {
    this.rootView = rootView;
    this.sheetTabs = sheetTabs;
    this.tabBtnClearAll = tabBtnClearAll;
    this.tabBtnDone = tabBtnDone;
    this.tabBtnNewTab = tabBtnNewTab;
    this.tabsList = tabsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetTabsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, this returns the layout's own root. When attachToParent is
    // true the view is added to parent afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetTabsBinding bind(@NonNull View rootView) {
    // The cast comes before the block, so a root of another type throws ClassCastException before
    // any child is checked.
    ConstraintLayout sheetTabs = (ConstraintLayout) rootView;

    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.tab_btn_clear_all;
      Button tabBtnClearAll = rootView.findViewById(id);
      if (tabBtnClearAll == null) {
        break missingId;
      }

      id = R.id.tab_btn_done;
      Button tabBtnDone = rootView.findViewById(id);
      if (tabBtnDone == null) {
        break missingId;
      }

      id = R.id.tab_btn_new_tab;
      ImageView tabBtnNewTab = rootView.findViewById(id);
      if (tabBtnNewTab == null) {
        break missingId;
      }

      // The GridView is the last check. If only tabs_list is missing, the three earlier lookups
      // succeed and the message names tabs_list.
      id = R.id.tabs_list;
      GridView tabsList = rootView.findViewById(id);
      if (tabsList == null) {
        break missingId;
      }

      return new SheetTabsBinding((ConstraintLayout) rootView, sheetTabs, tabBtnClearAll,
          tabBtnDone, tabBtnNewTab, tabsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
