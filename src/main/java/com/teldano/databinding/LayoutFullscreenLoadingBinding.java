/*
 * Wraps a full-screen loading layout made of a FrameLayout root, a ProgressBar and a message
 * label. Either inflate overload builds the tree from its layout resource and passes the root to
 * bind, which finds both children by id and returns them in a binding, or throws naming the first
 * one that is absent.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class LayoutFullscreenLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatTextView tvLoadingMessage;

  private LayoutFullscreenLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull AppCompatTextView tvLoadingMessage) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.tvLoadingMessage = tvLoadingMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFullscreenLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes have no parent to produce layout params
    // from and are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFullscreenLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching keeps the XML layout params; attachToParent true
    // requires a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_fullscreen_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFullscreenLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned just before each lookup, so if progress_bar is present but
      // tv_loading_message is not, the exception message carries tv_loading_message's resource
      // name.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_loading_message;
      AppCompatTextView tvLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMessage == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new LayoutFullscreenLoadingBinding((FrameLayout) rootView, progressBar,
          tvLoadingMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
