/*
 * Binds the layout_base_loading_view tree, whose root is a UILinearLayout holding one text view
 * with the loadingMessage ID. inflate creates the tree, adds it to a parent only on request and
 * passes the root to bind. bind finds that single child or throws, so a returned holder always has
 * both references set.
 */
package com.obvodor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvodor.R;
import com.obvodor.widget.alpha.UILinearLayout;

public final class LayoutBaseLoadingViewBinding implements ViewBinding {
  @NonNull
  private final UILinearLayout rootView;

  @NonNull
  public final TextView loadingMessage;

  private LayoutBaseLoadingViewBinding(@NonNull UILinearLayout rootView,
      @NonNull TextView loadingMessage) {
    this.rootView = rootView;
    this.loadingMessage = loadingMessage;
  }

  @Override
  @NonNull
  public UILinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBaseLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBaseLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root; parent supplies layout params only, and it must be
    // non-null if attachToParent asks for the addView below.
    View root = inflater.inflate(R.layout.layout_base_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBaseLoadingViewBinding bind(@NonNull View rootView) {
    TextView loadingMessage = (TextView) ViewBindings.findChildViewById(rootView, 
        R.id.loadingMessage);
    // A missing view is named in the message, for example "com.obvodor:id/loadingMessage".
    if (loadingMessage == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.loadingMessage);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root not of type UILinearLayout fails this cast with ClassCastException.
    return new LayoutBaseLoadingViewBinding((UILinearLayout) rootView, loadingMessage);
  }
}
