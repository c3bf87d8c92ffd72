/*
 * Binds the six child views of the activity_webview layout, plus its ConstraintLayout root, to
 * final fields. inflate builds the tree from that layout and passes its root to bind. bind finds
 * each child by id in a fixed order, throws on the first one missing, and only then calls the
 * private constructor, so every field of an instance is set.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;
import com.miravik.widget.CustomTitleView;

public final class ActivityWebviewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * bind checks only that each of these views exists and has the declared type; it does not check
   * their visibility or content.
   */
  @NonNull
  public final AppCompatButton btnRetry;

  @NonNull
  public final FrameLayout errorContainer;

  @NonNull
  public final AppCompatImageView errorIcon;

  @NonNull
  public final CustomTitleView titleView;

  @NonNull
  public final AppCompatTextView tvErrorMessage;

  @NonNull
  public final WebView webview;

  /**
   * Private, so bind is the only creator; it stores each argument without checks.
   */
  private ActivityWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnRetry, @NonNull FrameLayout errorContainer,
      @NonNull AppCompatImageView errorIcon, @NonNull CustomTitleView titleView,
      @NonNull AppCompatTextView tvErrorMessage, @NonNull WebView webview) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.errorContainer = errorContainer;
    this.errorIcon = errorIcon;
    this.titleView = titleView;
    this.tvErrorMessage = tvErrorMessage;
    this.webview = webview;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned root is the layout's own root rather than the
    // parent, which bind then casts.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order only decides which id is reported: if both btn_retry and webview are absent, the
      // message names btn_retry.
      id = R.id.btn_retry;
      AppCompatButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.error_container;
      FrameLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorContainer == null) {
        break missingId;
      }

      id = R.id.error_icon;
      AppCompatImageView errorIcon = ViewBindings.findChildViewById(rootView, id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.title_view;
      CustomTitleView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.tv_error_message;
      AppCompatTextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; otherwise this cast throws ClassCastException after
      // every lookup has passed.
      return new ActivityWebviewBinding((ConstraintLayout) rootView, btnRetry, errorContainer,
          errorIcon, titleView, tvErrorMessage, webview);
    }
    // Turns the failing numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
