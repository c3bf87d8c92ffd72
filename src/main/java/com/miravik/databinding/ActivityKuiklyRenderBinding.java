/*
 * Binds the activity_kuikly_render layout to three required FrameLayout children found by id under
 * the root: a container, an error view and a loading view. inflate creates the tree and delegates
 * to bind, which either returns a binding holding all three or throws a NullPointerException
 * naming the first id it could not find.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;

public final class ActivityKuiklyRenderBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout hrContainer;

  public final FrameLayout hrError;

  public final FrameLayout hrLoading;

  private ActivityKuiklyRenderBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout hrContainer, @NonNull FrameLayout hrError,
      @NonNull FrameLayout hrLoading) {
    this.rootView = rootView;
    this.hrContainer = hrContainer;
    this.hrError = hrError;
    this.hrLoading = hrLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKuiklyRenderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKuiklyRenderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching happens separately so bind still
    // receives the inflated root, and a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_kuikly_render, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKuiklyRenderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so after a break it still holds the id that came back null;
    // lookups run container, error, loading, so if both hr_error and hr_loading are absent the
    // message names hr_error.
    missingId: {
      id = R.id.hr_container;
      FrameLayout hrContainer = ViewBindings.findChildViewById(rootView, id);
      if (hrContainer == null) {
        break missingId;
      }

      id = R.id.hr_error;
      FrameLayout hrError = ViewBindings.findChildViewById(rootView, id);
      if (hrError == null) {
        break missingId;
      }

      id = R.id.hr_loading;
      FrameLayout hrLoading = ViewBindings.findChildViewById(rootView, id);
      if (hrLoading == null) {
        break missingId;
      }

      return new ActivityKuiklyRenderBinding((FrameLayout) rootView, hrContainer, hrError,
          hrLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
