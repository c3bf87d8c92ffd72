/*
 * Binds a segmented control layout whose FrameLayout root doubles as container, with an indicator
 * view and a LinearLayout that holds the items. Both inflate overloads build the layout and hand
 * its root to bind, which takes the root as container, looks up the other two by id and throws
 * naming whichever is absent first.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class LayoutSegmentedControlBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final View indicator;

  @NonNull
  public final LinearLayout itemsContainer;

  private LayoutSegmentedControlBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container, @NonNull View indicator,
      @NonNull LinearLayout itemsContainer) {
    this.rootView = rootView;
    this.container = container;
    this.indicator = indicator;
    this.itemsContainer = itemsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSegmentedControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSegmentedControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the view is added to it below when attachToParent
    // is true, which needs parent to be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_segmented_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSegmentedControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is used as container instead of being looked up because findChildViewById
      // searches only below the root and cannot return the root itself; container and getRoot are
      // thus the same object, and a non-FrameLayout root fails this cast with ClassCastException.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.indicator;
      View indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.items_container;
      LinearLayout itemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemsContainer == null) {
        break missingId;
      }

      return new LayoutSegmentedControlBinding((FrameLayout) rootView, container, indicator,
          itemsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
