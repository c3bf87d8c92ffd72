/*
 * Binds the layout_base_loading tree, whose LinearLayoutCompat root holds a ProgressBar and a text
 * view. inflate builds the tree, attaches it to a parent on request and calls bind. bind resolves
 * the progress bar first and the tip second, and throws on the first one missing. The holder's
 * final fields therefore always point at views inside the one root they were found under.
 */
package com.obvodor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvodor.R;

public final class LayoutBaseLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ProgressBar stateLoadingProgress;

  @NonNull
  public final AppCompatTextView stateLoadingTip;

  private LayoutBaseLoadingBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ProgressBar stateLoadingProgress, @NonNull AppCompatTextView stateLoadingTip) {
    this.rootView = rootView;
    this.stateLoadingProgress = stateLoadingProgress;
    this.stateLoadingTip = stateLoadingTip;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBaseLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither sized by a container's layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBaseLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument stops the inflater from attaching; parent only shapes the layout params,
    // and the explicit addView below needs it to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_base_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBaseLoadingBinding bind(@NonNull View rootView) {
    ProgressBar stateLoadingProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, 
        R.id.state_loading_progress);
    // A missing view is named in the message, for example
    // "com.obvodor:id/state_loading_progress".
    if (stateLoadingProgress == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.state_loading_progress);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Only searched after the progress bar check passes; if both are missing, the message names
    // state_loading_progress.
    AppCompatTextView stateLoadingTip = (AppCompatTextView) ViewBindings.findChildViewById(rootView, 
        R.id.state_loading_tip);
    if (stateLoadingTip == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.state_loading_tip);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayoutCompat, otherwise this cast throws ClassCastException.
    return new LayoutBaseLoadingBinding((LinearLayoutCompat) rootView, stateLoadingProgress,
        stateLoadingTip);
  }
}
