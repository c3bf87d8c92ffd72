/*
 * Binds the result-generation loading layout: a ConstraintLayout root holding two
 * LottieAnimationView fields, the LinearLayout ll and two text labels. Both inflate overloads
 * create the tree from its layout resource and pass the root to bind, which looks up all five
 * children by id in field order and returns them together or throws naming the first absent one.
 * Four of these ids, all but animation_diandian_view, are bound under a RelativeLayout root by
 * ViewResultSonGeneratingLoadingBinding.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;
import com.airbnb.lottie.LottieAnimationView;

@SuppressWarnings("unused")
public final class ViewResultGeneratingLoadingBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationDiandianView;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final AppCompatTextView tvGenerating;

  @NonNull
  public final AppCompatTextView tvVideoGenerate;

  private ViewResultGeneratingLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationDiandianView,
      @NonNull LottieAnimationView animationView, @NonNull LinearLayout ll,
      @NonNull AppCompatTextView tvGenerating, @NonNull AppCompatTextView tvVideoGenerate) {
    this.rootView = rootView;
    this.animationDiandianView = animationDiandianView;
    this.animationView = animationView;
    this.ll = ll;
    this.tvGenerating = tvGenerating;
    this.tvVideoGenerate = tvVideoGenerate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewResultGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the result is unattached and its root layout_ attributes are not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewResultGeneratingLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent serves only for layout params at this point; when attachToParent is true it must be
    // non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_result_generating_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewResultGeneratingLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Since id is reassigned right before each of the five lookups, a break leaves it equal to
      // the view that was not found, and the code below turns it into that view's resource name
      // for the exception.
      id = R.id.animation_diandian_view;
      LottieAnimationView animationDiandianView = ViewBindings.findChildViewById(rootView, id);
      if (animationDiandianView == null) {
        break missingId;
      }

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

      // A root that is not a ConstraintLayout fails here with ClassCastException.
      return new ViewResultGeneratingLoadingBinding((ConstraintLayout) rootView,
          animationDiandianView, animationView, ll, tvGenerating, tvVideoGenerate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
