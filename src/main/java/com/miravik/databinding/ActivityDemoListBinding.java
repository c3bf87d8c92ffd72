/*
 * Binds the activity_demo_list layout, whose root is a single FrameLayout, to typed fields.
 * inflate builds the view tree and hands it to bind, which wraps the root without any child
 * lookup, so rootView and demoFragmentContainer are the same object.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.miravik.R;

public final class ActivityDemoListBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout demoFragmentContainer;

  private ActivityDemoListBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout demoFragmentContainer) {
    this.rootView = rootView;
    this.demoFragmentContainer = demoFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDemoListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDemoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToParent is false lets the inflater size the root from the
    // parent's layout params, and attaching is done separately below, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_demo_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDemoListBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout fails here with ClassCastException.
    FrameLayout demoFragmentContainer = (FrameLayout) rootView;

    return new ActivityDemoListBinding((FrameLayout) rootView, demoFragmentContainer);
  }
}
