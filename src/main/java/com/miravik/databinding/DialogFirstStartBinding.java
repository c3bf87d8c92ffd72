/*
 * Binds the views of the dialog_first_start layout, whose root is a RelativeLayout, to final
 * fields. inflate builds that tree and passes its root to bind. bind looks up six children by id,
 * throws for the first one absent, and otherwise builds the instance through the private
 * constructor. The root appears twice, as rootView behind getRoot and as the public firstRlMain
 * field.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;

public final class DialogFirstStartBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnAgree;

  @NonNull
  public final TextView btnDisagree;

  /**
   * Same object as rootView; it is exposed as a public field, while rootView is reachable only
   * through getRoot.
   */
  @NonNull
  public final RelativeLayout firstRlMain;

  @NonNull
  public final TextView firstTitle;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final TextView tvAgreementText;

  @NonNull
  public final View vDust;

  /**
   * Private, so bind is the only creator; the rootView and firstRlMain arguments are the same
   * view.
   */
  private DialogFirstStartBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnAgree,
      @NonNull TextView btnDisagree, @NonNull RelativeLayout firstRlMain,
      @NonNull TextView firstTitle, @NonNull LinearLayout llBottom,
      @NonNull TextView tvAgreementText, @NonNull View vDust) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnDisagree = btnDisagree;
    this.firstRlMain = firstRlMain;
    this.firstTitle = firstTitle;
    this.llBottom = llBottom;
    this.tvAgreementText = tvAgreementText;
    this.vDust = vDust;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFirstStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFirstStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when attaching is requested, so bind receives the RelativeLayout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_first_start, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFirstStartBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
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

      // The root is taken directly instead of being looked up, because findChildViewById searches
      // only beneath rootView and would not match the root's own id. This step cannot break out,
      // but the cast throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout firstRlMain = (RelativeLayout) rootView;

      id = R.id.first_title;
      TextView firstTitle = ViewBindings.findChildViewById(rootView, id);
      if (firstTitle == null) {
        break missingId;
      }

      id = R.id.ll_bottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.tvAgreementText;
      TextView tvAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementText == null) {
        break missingId;
      }

      id = R.id.v_dust;
      View vDust = ViewBindings.findChildViewById(rootView, id);
      if (vDust == null) {
        break missingId;
      }

      return new DialogFirstStartBinding((RelativeLayout) rootView, btnAgree, btnDisagree,
          firstRlMain, firstTitle, llBottom, tvAgreementText, vDust);
    }
    // id still holds the failing lookup, so the message names, for example, v_dust when that is
    // the first view absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
