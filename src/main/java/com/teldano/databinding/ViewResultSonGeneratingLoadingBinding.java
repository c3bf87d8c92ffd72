/*
 * Binds a loading layout with a RelativeLayout root, one LottieAnimationView, the LinearLayout ll
 * and two text labels. The inflate overloads build it from its layout resource and hand the root
 * to bind, which finds the four children by id beneath it and either returns them in a binding or
 * throws with the resource name of the first one missing.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;
import com.airbnb.lottie.LottieAnimationView;

@SuppressWarnings("unused")
public final class ViewResultSonGeneratingLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final AppCompatTextView tvGenerating;

  @NonNull
  public final AppCompatTextView tvVideoGenerate;

  private ViewResultSonGeneratingLoadingBinding(@NonNull RelativeLayout rootView,
      @NonNull LottieAnimationView animationView, @NonNull LinearLayout ll,
      @NonNull AppCompatTextView tvGenerating, @NonNull AppCompatTextView tvVideoGenerate) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.ll = ll;
    this.tvGenerating = tvGenerating;
    this.tvVideoGenerate = tvVideoGenerate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewResultSonGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent leaves the root detached and its layout_ attributes unapplied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewResultSonGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching yields layout params from the XML; the flag then
    // decides attachment, and true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_result_son_generating_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewResultSonGeneratingLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run animation_view, ll, tv_generating, tv_video_generate; id is overwritten before
      // each, so if ll is missing the exception names ll even when later views are also absent.
      id = R.id.animation_view;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.ll;
      LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
      if (ll == null) {
        break missingId;
      }

      id = R.id.tv_generating;
      AppCompatTextView tvGenerating = ViewBindings.findChildViewById(rootView, id);
      if (tvGenerating == null) {
        break missingId;
      }

      id = R.id.tv_video_generate;
      AppCompatTextView tvVideoGenerate = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoGenerate == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a RelativeLayout.
      return new ViewResultSonGeneratingLoadingBinding((RelativeLayout) rootView, animationView, ll,
          tvGenerating, tvVideoGenerate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
