/*
 * Binds the toast_success tree: its LinearLayout root holds a single TextView, looked up by the
 * framework ID android.R.id.message. inflate creates the tree and passes it to bind, and bind
 * throws rather than return a holder without that view.
 */
package com.obvodor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvodor.R;

public final class ToastSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  private ToastSuccessBinding(@NonNull LinearLayout rootView, @NonNull TextView message) {
    this.rootView = rootView;
    this.message = message;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only shapes the root's layout params; it is added to parent below, and only when
    // attachToParent is true, where a null parent would throw.
    View root = inflater.inflate(R.layout.toast_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastSuccessBinding bind(@NonNull View rootView) {
    // The framework ID means a failure message like "android:id/message", with no app package in
    // it.
    TextView message = (TextView) ViewBindings.findChildViewById(rootView, android.R.id.message);
    if (message == null) {
      String missingId =
          rootView.getResources().getResourceName(android.R.id.message);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires a LinearLayout root and throws ClassCastException otherwise.
    return new ToastSuccessBinding((LinearLayout) rootView, message);
  }
}
