/*
 * Binds the main layout, whose root is a DrawerLayout holding a navigation view, a region Spinner,
 * VPN, acceleration and ad-block buttons, a progress bar, an image and nested layouts. The inflate
 * overloads build the tree and call bind, which resolves the ten id-based children in order and
 * throws naming the first missing one. One field, activityMain, is not looked up at all; it is the
 * root itself, so it and getRoot return the same DrawerLayout.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;
import com.google.android.material.navigation.NavigationView;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout ParentLayout;

  @NonNull
  public final Button accelerationBtn;

  /**
   * The same object as rootView; bind assigns it from the cast root, not from a lookup.
   */
  @NonNull
  public final DrawerLayout activityMain;

  @NonNull
  public final Button adblockBtn;

  @NonNull
  public final ImageView imgViewPanda;

  @NonNull
  public final NavigationView nv;

  @NonNull
  public final LinearLayout premiumButtonsLayout;

  @NonNull
  public final ProgressBar processingAnim;

  @NonNull
  public final Spinner regionSelector;

  /**
   * A CoordinatorLayout found by R.id.root. Despite its name, it is a different view from the
   * DrawerLayout that getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final Button vpnAction;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout ParentLayout,
      @NonNull Button accelerationBtn, @NonNull DrawerLayout activityMain,
      @NonNull Button adblockBtn, @NonNull ImageView imgViewPanda, @NonNull NavigationView nv,
      @NonNull LinearLayout premiumButtonsLayout, @NonNull ProgressBar processingAnim,
      @NonNull Spinner regionSelector, @NonNull CoordinatorLayout root, @NonNull Button vpnAction) {
    this.rootView = rootView;
    this.ParentLayout = ParentLayout;
    this.accelerationBtn = accelerationBtn;
    this.activityMain = activityMain;
    this.adblockBtn = adblockBtn;
    this.imgViewPanda = imgViewPanda;
    this.nv = nv;
    this.premiumButtonsLayout = premiumButtonsLayout;
    this.processingAnim = processingAnim;
    this.regionSelector = regionSelector;
    this.root = root;
    this.vpnAction = vpnAction;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only shapes layout params; attachToParent true adds the root and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break carries the failing id to the message below.
    missingId: {
      id = R.id.ParentLayout;
      LinearLayout ParentLayout = rootView.findViewById(id);
      if (ParentLayout == null) {
        break missingId;
      }

      id = R.id.accelerationBtn;
      Button accelerationBtn = rootView.findViewById(id);
      if (accelerationBtn == null) {
        break missingId;
      }

      // Taken from rootView without changing id, so this field can never be reported missing. A
      // root that is not a DrawerLayout throws ClassCastException here, after ParentLayout and
      // accelerationBtn were already found.
      DrawerLayout activityMain = (DrawerLayout) rootView;

      id = R.id.adblockBtn;
      Button adblockBtn = rootView.findViewById(id);
      if (adblockBtn == null) {
        break missingId;
      }

      id = R.id.imgViewPanda;
      ImageView imgViewPanda = rootView.findViewById(id);
      if (imgViewPanda == null) {
        break missingId;
      }

      id = R.id.nv;
      NavigationView nv = rootView.findViewById(id);
      if (nv == null) {
        break missingId;
      }

      id = R.id.premiumButtonsLayout;
      LinearLayout premiumButtonsLayout = rootView.findViewById(id);
      if (premiumButtonsLayout == null) {
        break missingId;
      }

      id = R.id.processing_anim;
      ProgressBar processingAnim = rootView.findViewById(id);
      if (processingAnim == null) {
        break missingId;
      }

      id = R.id.regionSelector;
      Spinner regionSelector = rootView.findViewById(id);
      if (regionSelector == null) {
        break missingId;
      }

      id = R.id.root;
      CoordinatorLayout root = rootView.findViewById(id);
      if (root == null) {
        break missingId;
      }

      id = R.id.vpn_action;
      Button vpnAction = rootView.findViewById(id);
      if (vpnAction == null) {
        break missingId;
      }

      // The root is cast to DrawerLayout a second time and passed as rootView, so rootView and
      // activityMain hold the same reference.
      return new MainBinding((DrawerLayout) rootView, ParentLayout, accelerationBtn, activityMain,
          adblockBtn, imgViewPanda, nv, premiumButtonsLayout, processingAnim, regionSelector, root,
          vpnAction);
    }
    // Converts the numeric id left by the break into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
