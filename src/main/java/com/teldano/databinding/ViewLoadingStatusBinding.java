/*
 * Binds a status layout with a retry label, a content FrameLayout, a status image, a status
 * container and a message label, all inflated straight into a caller-supplied parent. inflate adds
 * the views to the parent and then binds that parent, so getRoot returns the parent rather than a
 * view from the layout. bind looks up the five children by id and throws naming the first one
 * absent.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class ViewLoadingStatusBinding implements ViewBinding {
  /**
   * Typed as a plain View because it is whatever parent or view the caller passes to bind, with no
   * cast applied.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final FrameLayout flContentContainer;

  @NonNull
  public final ImageView ivStatusImage;

  @NonNull
  public final LinearLayout llStatusContainer;

  @NonNull
  public final TextView tvStatusMessage;

  private ViewLoadingStatusBinding(@NonNull View rootView, @NonNull TextView btnRetry,
      @NonNull FrameLayout flContentContainer, @NonNull ImageView ivStatusImage,
      @NonNull LinearLayout llStatusContainer, @NonNull TextView tvStatusMessage) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.flContentContainer = flContentContainer;
    this.ivStatusImage = ivStatusImage;
    this.llStatusContainer = llStatusContainer;
    this.tvStatusMessage = tvStatusMessage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoadingStatusBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at run time, so this throws NullPointerException with the message
    // "parent" before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload attaches to parent, which is why bind runs on parent: the new views live
    // beneath it and the lookups search there.
    inflater.inflate(R.layout.view_loading_status, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewLoadingStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each id is stored before its lookup so the message below names the absent view; with
      // btn_retry present and fl_content_container missing, the message carries
      // fl_content_container's resource name.
      id = R.id.btn_retry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.fl_content_container;
      FrameLayout flContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (flContentContainer == null) {
        break missingId;
      }

      id = R.id.iv_status_image;
      ImageView ivStatusImage = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusImage == null) {
        break missingId;
      }

      id = R.id.ll_status_container;
      LinearLayout llStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (llStatusContainer == null) {
        break missingId;
      }

      id = R.id.tv_status_message;
      TextView tvStatusMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusMessage == null) {
        break missingId;
      }

      return new ViewLoadingStatusBinding(rootView, btnRetry, flContentContainer, ivStatusImage,
          llStatusContainer, tvStatusMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
