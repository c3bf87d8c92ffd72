/*
 * Binds the layout_base_error tree: a ConstraintLayout root with an image view and a text view
 * below it. inflate creates the tree, optionally adds it to a parent and hands it to bind. bind
 * checks the image first and then the tip, throwing NullPointerException with the missing view's
 * resource name. Only a tree with both children ever yields a holder, and its final fields keep
 * those exact view objects.
 */
package com.obvodor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvodor.R;

public final class LayoutBaseErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView stateErrorImg;

  @NonNull
  public final AppCompatTextView stateErrorTip;

  private LayoutBaseErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView stateErrorImg, @NonNull AppCompatTextView stateErrorTip) {
    this.rootView = rootView;
    this.stateErrorImg = stateErrorImg;
    this.stateErrorTip = stateErrorTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBaseErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout params and is left for the caller to
    // attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBaseErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps attachment in the caller's hands; addView below runs only when
    // asked, and a null parent at that point throws.
    View root = inflater.inflate(R.layout.layout_base_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBaseErrorBinding bind(@NonNull View rootView) {
    AppCompatImageView stateErrorImg = (AppCompatImageView) ViewBindings.findChildViewById(rootView, 
        R.id.state_error_img);
    // A missing view is named in the message, for example "com.obvodor:id/state_error_img".
    if (stateErrorImg == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.state_error_img);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Reached only if the image was found, so the first missing view in lookup order is the one
    // reported.
    AppCompatTextView stateErrorTip = (AppCompatTextView) ViewBindings.findChildViewById(rootView, 
        R.id.state_error_tip);
    if (stateErrorTip == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.state_error_tip);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root of any type other than ConstraintLayout fails this cast with ClassCastException.
    return new LayoutBaseErrorBinding((ConstraintLayout) rootView, stateErrorImg,
        stateErrorTip);
  }
}
