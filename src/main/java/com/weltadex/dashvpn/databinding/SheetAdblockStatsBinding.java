/*
 * Holds typed references to the ad-block statistics sheet: a close icon, two ListViews, a CardView
 * and three TextViews, with the LinearLayout root held both as rootView and as adblockSheet.
 * Either inflate overload passes the inflated tree to bind, and callers with an existing view can
 * call bind directly. bind looks up each required child by id and builds the instance only when
 * all are found. A missing child becomes a NullPointerException naming its resource, so a binding
 * that is returned has no null field.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class SheetAdblockStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView actionClose;

  @NonNull
  public final ListView adBlockList;

  @NonNull
  public final ListView adPassList;

  @NonNull
  public final LinearLayout adblockSheet;

  @NonNull
  public final CardView globalAdblockMoreInfo;

  @NonNull
  public final TextView settingsOpAdblock;

  @NonNull
  public final TextView totalBlockedCount;

  @NonNull
  public final TextView totalPassedCount;

  private SheetAdblockStatsBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionClose,
      @NonNull ListView adBlockList, @NonNull ListView adPassList,
      @NonNull LinearLayout adblockSheet, @NonNull CardView globalAdblockMoreInfo,
      @NonNull TextView settingsOpAdblock, @NonNull TextView totalBlockedCount,
      @NonNull TextView totalPassedCount) {
    this.rootView = rootView;
    this.actionClose = actionClose;
    this.adBlockList = adBlockList;
    this.adPassList = adPassList;
    this.adblockSheet = adblockSheet;
    this.globalAdblockMoreInfo = globalAdblockMoreInfo;
    this.settingsOpAdblock = settingsOpAdblock;
    this.totalBlockedCount = totalBlockedCount;
    this.totalPassedCount = totalPassedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAdblockStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root is inflated detached and without layout params taken from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAdblockStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params that match the
    // parent without adding the view. The addView below attaches it only when asked, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_adblock_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAdblockStatsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in a fixed order, and each failed one breaks out with id still set to that
    // view's id. For example, if ad_block_list is absent, action_close has already been found, id
    // holds R.id.ad_block_list, and the message names that resource.
    missingId: {
      id = R.id.action_close;
      ImageView actionClose = rootView.findViewById(id);
      if (actionClose == null) {
        break missingId;
      }

      id = R.id.ad_block_list;
      ListView adBlockList = rootView.findViewById(id);
      if (adBlockList == null) {
        break missingId;
      }

      id = R.id.ad_pass_list;
      ListView adPassList = rootView.findViewById(id);
      if (adPassList == null) {
        break missingId;
      }

      // The sheet container is the root itself, so this cast needs no lookup. A root that is not a
      // LinearLayout throws ClassCastException here, after the first three lookups.
      LinearLayout adblockSheet = (LinearLayout) rootView;

      id = R.id.global_adblock_more_info;
      CardView globalAdblockMoreInfo = rootView.findViewById(id);
      if (globalAdblockMoreInfo == null) {
        break missingId;
      }

      id = R.id.settings_op_adblock;
      TextView settingsOpAdblock = rootView.findViewById(id);
      if (settingsOpAdblock == null) {
        break missingId;
      }

      id = R.id.total_blocked_count;
      TextView totalBlockedCount = rootView.findViewById(id);
      if (totalBlockedCount == null) {
        break missingId;
      }

      id = R.id.total_passed_count;
      TextView totalPassedCount = rootView.findViewById(id);
      if (totalPassedCount == null) {
        break missingId;
      }

      return new SheetAdblockStatsBinding((LinearLayout) rootView, actionClose, adBlockList,
          adPassList, adblockSheet, globalAdblockMoreInfo, settingsOpAdblock, totalBlockedCount,
          totalPassedCount);
    }
    // This is reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message, and throws Resources.NotFoundException if the id
    // has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
