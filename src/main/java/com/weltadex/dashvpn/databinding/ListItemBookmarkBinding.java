/*
 * Binds one bookmark row from list_item_bookmark: a favicon image plus title and URL text views
 * under a LinearLayout root. Inflation goes through bind, which finds the three children in order
 * and throws naming the first absent id. A returned binding therefore has every view set.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class ListItemBookmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookmarkFavicon;

  @NonNull
  public final TextView bookmarkTitle;

  @NonNull
  public final TextView bookmarkUrl;

  private ListItemBookmarkBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bookmarkFavicon, @NonNull TextView bookmarkTitle,
      @NonNull TextView bookmarkUrl) {
    this.rootView = rootView;
    this.bookmarkFavicon = bookmarkFavicon;
    this.bookmarkTitle = bookmarkTitle;
    this.bookmarkUrl = bookmarkUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row keeps only the layout params from its XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only; attachToParent true requires a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.list_item_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBookmarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup, so a null result breaks out with it still set. For example, a
    // row missing bookmark_url arrives at the throw holding R.id.bookmark_url after the favicon
    // and title were found.
    missingId: {
      id = R.id.bookmark_favicon;
      ImageView bookmarkFavicon = rootView.findViewById(id);
      if (bookmarkFavicon == null) {
        break missingId;
      }

      id = R.id.bookmark_title;
      TextView bookmarkTitle = rootView.findViewById(id);
      if (bookmarkTitle == null) {
        break missingId;
      }

      id = R.id.bookmark_url;
      TextView bookmarkUrl = rootView.findViewById(id);
      if (bookmarkUrl == null) {
        break missingId;
      }

      return new ListItemBookmarkBinding((LinearLayout) rootView, bookmarkFavicon, bookmarkTitle,
          bookmarkUrl);
    }
    // Looks up the resource name of the failing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
