/*
 * Binds the geoip_layout resource: a connection icon and text plus a WebView with its progress
 * bar, held as final references under a LinearLayout root. The inflate overloads build the tree
 * and defer to bind, which resolves the four children in order. If any is absent, bind throws
 * naming the first missing id, so a constructed binding never holds a null view.
 */
package com.weltadex.dashvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltadex.dashvpn.R;

public final class GeoipLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView connectionIcon;

  @NonNull
  public final TextView connectionText;

  /**
   * This is the platform android.webkit.WebView, not the NestedWebView type used by the tab
   * layout.
   */
  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar webViewProgress;

  private GeoipLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView connectionIcon,
      @NonNull TextView connectionText, @NonNull WebView webView,
      @NonNull ProgressBar webViewProgress) {
    this.rootView = rootView;
    this.connectionIcon = connectionIcon;
    this.connectionText = connectionText;
    this.webView = webView;
    this.webViewProgress = webViewProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeoipLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeoipLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here. The view is added on the next line only when
    // attachToParent is set, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.geoip_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeoipLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out with id left at the failing resource. For example, a layout without
    // webViewProgress reaches the throw with id set to R.id.webViewProgress.
    missingId: {
      id = R.id.connectionIcon;
      ImageView connectionIcon = rootView.findViewById(id);
      if (connectionIcon == null) {
        break missingId;
      }

      id = R.id.connectionText;
      TextView connectionText = rootView.findViewById(id);
      if (connectionText == null) {
        break missingId;
      }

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

      return new GeoipLayoutBinding((LinearLayout) rootView, connectionIcon, connectionText,
          webView, webViewProgress);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
