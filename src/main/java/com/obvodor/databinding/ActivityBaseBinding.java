/*
 * Gives typed access to the activity_base view tree. Both inflate overloads build the tree and
 * pass its root to bind. bind looks up the one required child, casts the root and wraps them in an
 * immutable holder. A required view that is absent makes bind throw, so no partial holder is ever
 * returned.
 */
package com.obvodor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvodor.R;

public final class ActivityBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by ID below the root; bind throws before construction if it is absent, so this is never
   * null in a returned holder.
   */
  @NonNull
  public final FrameLayout baseContentView;

  /**
   * Holds the same object as rootView, because bind casts the root itself into this field rather
   * than searching for it.
   */
  @NonNull
  public final LinearLayout baseRootView;

  private ActivityBaseBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout baseContentView, @NonNull LinearLayout baseRootView) {
    this.rootView = rootView;
    this.baseContentView = baseContentView;
    this.baseRootView = baseRootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use parent for the root's layout params without
    // attaching it; the step below adds it, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBaseBinding bind(@NonNull View rootView) {
    FrameLayout baseContentView = (FrameLayout) ViewBindings.findChildViewById(rootView,
        R.id.baseContentView);
    if (baseContentView == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.baseContentView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a LinearLayout makes this cast throw ClassCastException.
    LinearLayout baseRootView = (LinearLayout) rootView;

    return new ActivityBaseBinding((LinearLayout) rootView, baseContentView, baseRootView);
  }
}
