/*
 * Binds the dialog_common layout to typed fields for its title, scrollable message and
 * agree/disagree buttons. Both inflate overloads build the view tree and hand it to bind. bind
 * looks up each required child by id and builds the binding only when all five are found. getRoot
 * returns the LinearLayout root.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

public final class DialogCommonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAgree;

  @NonNull
  public final TextView btnDisagree;

  @NonNull
  public final ScrollView svMessage;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogCommonBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAgree,
      @NonNull TextView btnDisagree, @NonNull ScrollView svMessage, @NonNull TextView tvMessage,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnDisagree = btnDisagree;
    this.svMessage = svMessage;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCommonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent; attaching is done explicitly below.
    View root = inflater.inflate(R.layout.dialog_common, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommonBinding bind(@NonNull View rootView) {
    // 依次查找子视图，缺失时记下其 id 并跳出
    int id;
    missingId: {
      id = R.id.btnAgree;
      TextView btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btnDisagree;
      TextView btnDisagree = ViewBindings.findChildViewById(rootView, id);
      if (btnDisagree == null) {
        break missingId;
      }

      id = R.id.svMessage;
      ScrollView svMessage = ViewBindings.findChildViewById(rootView, id);
      if (svMessage == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if rootView
      // is not a LinearLayout.
      return new DialogCommonBinding((LinearLayout) rootView, btnAgree, btnDisagree, svMessage,
          tvMessage, tvTitle);
    }
    // Turns the numeric id into its resource name so the exception message names the child that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
