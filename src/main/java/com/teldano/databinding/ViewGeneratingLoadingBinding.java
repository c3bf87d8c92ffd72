/*
 * Binds the generating-progress layout: a FrameLayout root holding two image views and a text
 * label. The inflate overloads create the tree and delegate to bind, which resolves
 * iv_breathing_light, iv_star and tv_generating in that order beneath the root and either wraps
 * them or throws with the first absent view's resource name.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class ViewGeneratingLoadingBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as a FrameLayout rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView ivBreathingLight;

  @NonNull
  public final AppCompatImageView ivStar;

  @NonNull
  public final AppCompatTextView tvGenerating;

  private ViewGeneratingLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView ivBreathingLight, @NonNull AppCompatImageView ivStar,
      @NonNull AppCompatTextView tvGenerating) {
    this.rootView = rootView;
    this.ivBreathingLight = ivBreathingLight;
    this.ivStar = ivStar;
    this.tvGenerating = tvGenerating;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root is detached and its layout_
    // attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent given, layout params come from the XML but attachment waits for the flag; true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_generating_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGeneratingLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id always holds the id of the lookup in progress, so when one returns null and breaks out,
      // the message below names that view; bind never returns a binding with a null field.
      id = R.id.iv_breathing_light;
      AppCompatImageView ivBreathingLight = ViewBindings.findChildViewById(rootView, id);
      if (ivBreathingLight == null) {
        break missingId;
      }

      id = R.id.iv_star;
      AppCompatImageView ivStar = ViewBindings.findChildViewById(rootView, id);
      if (ivStar == null) {
        break missingId;
      }

      id = R.id.tv_generating;
      AppCompatTextView tvGenerating = ViewBindings.findChildViewById(rootView, id);
      if (tvGenerating == null) {
        break missingId;
      }

      return new ViewGeneratingLoadingBinding((FrameLayout) rootView, ivBreathingLight, ivStar,
          tvGenerating);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
