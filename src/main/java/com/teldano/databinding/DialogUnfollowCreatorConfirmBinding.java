/*
 * Holds typed references to the title and the two action labels of the unfollow confirmation
 * layout. Both inflate overloads build the tree from that layout resource and end in bind, which
 * looks up each required child by id under the root and either returns a binding or throws naming
 * the first one absent.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class DialogUnfollowCreatorConfirmBinding implements ViewBinding {
  /**
   * Kept private behind getRoot, whose override narrows the return type from View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView btnCancel;

  @NonNull
  public final AppCompatTextView btnConfirm;

  @NonNull
  public final AppCompatTextView tvTitle;

  private DialogUnfollowCreatorConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView btnCancel, @NonNull AppCompatTextView btnConfirm,
      @NonNull AppCompatTextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUnfollowCreatorConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has nothing to build layout params from, so the root's
    // layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUnfollowCreatorConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching keeps the XML's layout params and leaves attachment to
    // the flag; a true flag with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.dialog_unfollow_creator_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUnfollowCreatorConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the absent view's id; a
      // missing btnConfirm, for instance, gives a message ending in the resource name of
      // R.id.btnConfirm.
      id = R.id.btnCancel;
      AppCompatTextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      AppCompatTextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout.
      return new DialogUnfollowCreatorConfirmBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
