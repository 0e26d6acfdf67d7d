/*
 * Binds the grid_item_tab resource, one tab tile: a close icon, a favicon, a title, a bordered
 * ConstraintLayout and two CardViews, one of which holds the website image. Callers either inflate
 * through one of the overloads or bind an existing view. bind resolves the seven children in
 * declaration order and builds the binding only when every one is present; otherwise it throws
 * with the name of the first missing id.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class GridItemTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageView favicon;

  @NonNull
  public final ConstraintLayout holderBorderBg;

  @NonNull
  public final CardView mainTabCard;

  @NonNull
  public final ImageView websiteImage;

  @NonNull
  public final CardView websiteImageHolder;

  @NonNull
  public final TextView websiteTitle;

  /**
   * Private and reached only from bind with non-null views; it stores them without further checks.
   */
  private GridItemTabBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
      @NonNull ImageView favicon, @NonNull ConstraintLayout holderBorderBg,
      @NonNull CardView mainTabCard, @NonNull ImageView websiteImage,
      @NonNull CardView websiteImageHolder, @NonNull TextView websiteTitle) {
    this.rootView = rootView;
    this.close = close;
    this.favicon = favicon;
    this.holderBorderBg = holderBorderBg;
    this.mainTabCard = mainTabCard;
    this.websiteImage = websiteImage;
    this.websiteImageHolder = websiteImageHolder;
    this.websiteTitle = websiteTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemTabBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the tile gets only the layout params its XML gives it and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The tile is attached on the next line only when
    // attachToParent is true, and then the parent must not be null.
    View root = inflater.inflate(R.layout.grid_item_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves the failing id in place for the
    // message. Views are searched in rootView and its descendants, and a view of the wrong class
    // throws ClassCastException instead of breaking out.
    missingId: {
      id = R.id.close;
      ImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.favicon;
      ImageView favicon = rootView.findViewById(id);
      if (favicon == null) {
        break missingId;
      }

      id = R.id.holder_border_bg;
      ConstraintLayout holderBorderBg = rootView.findViewById(id);
      if (holderBorderBg == null) {
        break missingId;
      }

      id = R.id.main_tab_card;
      CardView mainTabCard = rootView.findViewById(id);
      if (mainTabCard == null) {
        break missingId;
      }

      id = R.id.website_image;
      ImageView websiteImage = rootView.findViewById(id);
      if (websiteImage == null) {
        break missingId;
      }

      id = R.id.website_image_holder;
      CardView websiteImageHolder = rootView.findViewById(id);
      if (websiteImageHolder == null) {
        break missingId;
      }

      id = R.id.website_title;
      TextView websiteTitle = rootView.findViewById(id);
      if (websiteTitle == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout for this cast to succeed.
      return new GridItemTabBinding((LinearLayout) rootView, close, favicon, holderBorderBg,
          mainTabCard, websiteImage, websiteImageHolder, websiteTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
