/*
 * Binds the bookmarks sheet: a ListView of bookmarks and a close icon inside a LinearLayout root
 * that also serves as sheetBookmarks. Both inflate overloads end in bind, which looks up the two
 * children by id in order. The first one missing is reported by resource name in a
 * NullPointerException.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class SheetBookmarksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView bookmarksList;

  @NonNull
  public final ImageView closeBookmarksBtn;

  @NonNull
  public final LinearLayout sheetBookmarks;

  private SheetBookmarksBinding(@NonNull LinearLayout rootView, @NonNull ListView bookmarksList,
      @NonNull ImageView closeBookmarksBtn, @NonNull LinearLayout sheetBookmarks) {
    this.rootView = rootView;
    this.bookmarksList = bookmarksList;
    this.closeBookmarksBtn = closeBookmarksBtn;
    this.sheetBookmarks = sheetBookmarks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Attaching happens below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBookmarksBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bookmarks_list;
      ListView bookmarksList = rootView.findViewById(id);
      if (bookmarksList == null) {
        break missingId;
      }

      id = R.id.close_bookmarks_btn;
      ImageView closeBookmarksBtn = rootView.findViewById(id);
      if (closeBookmarksBtn == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a wrong root type surfaces as ClassCastException
      // only when both children exist.
      LinearLayout sheetBookmarks = (LinearLayout) rootView;

      return new SheetBookmarksBinding((LinearLayout) rootView, bookmarksList, closeBookmarksBtn,
          sheetBookmarks);
    }
    // If bookmarks_list and close_bookmarks_btn are both absent, only the bookmarks_list name
    // appears, because that lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
