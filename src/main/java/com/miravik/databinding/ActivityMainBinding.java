/*
 * Binds the activity_main layout, a ConstraintLayout root holding a MiravikBottomNavigation and a
 * FrameLayout for fragments. inflate builds the tree and delegates to bind, which looks up the two
 * children by id and returns a binding, or throws a NullPointerException naming the first id not
 * found.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;
import com.miravik.widget.MiravikBottomNavigation;

public final class ActivityMainBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final MiravikBottomNavigation bn;

  public final ConstraintLayout container;

  public final FrameLayout fragmentContainer;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MiravikBottomNavigation bn, @NonNull ConstraintLayout container,
      @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.bn = bn;
    this.container = container;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // bn is checked before fragment_container, so when both are absent the error names bn.
      id = R.id.bn;
      MiravikBottomNavigation bn = ViewBindings.findChildViewById(rootView, id);
      if (bn == null) {
        break missingId;
      }

      // container is the root view itself, cast rather than looked up, so it can never be reported
      // missing; a root that is not a ConstraintLayout throws ClassCastException here instead.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bn, container, fragmentContainer);
    }
    // getResourceName turns the integer id into its full resource name for the message, so a
    // missing fragment container is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
