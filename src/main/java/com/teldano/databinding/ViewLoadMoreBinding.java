/*
 * Binds the load-more layout: a RelativeLayout root with an image view field iv and two
 * RelativeLayouts, rl_loading and rl_no. Inflation goes through bind, which finds each child by id
 * below the root and returns the three together, or throws naming the first missing one.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;

@SuppressWarnings("unused")
public final class ViewLoadMoreBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView iv;

  @NonNull
  public final RelativeLayout rlLoading;

  @NonNull
  public final RelativeLayout rlNo;

  private ViewLoadMoreBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatImageView iv,
      @NonNull RelativeLayout rlLoading, @NonNull RelativeLayout rlNo) {
    this.rootView = rootView;
    this.iv = iv;
    this.rlLoading = rlLoading;
    this.rlNo = rlNo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoadMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back unattached and its layout_ attributes are not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoadMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching by hand after inflating with attachToRoot false keeps the XML layout params; a
    // true flag with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.view_load_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoadMoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookup order is iv, rl_loading, rl_no; id is updated before each, so a break reports the
      // first of them that is absent.
      id = R.id.iv;
      AppCompatImageView iv = ViewBindings.findChildViewById(rootView, id);
      if (iv == null) {
        break missingId;
      }

      id = R.id.rl_loading;
      RelativeLayout rlLoading = ViewBindings.findChildViewById(rootView, id);
      if (rlLoading == null) {
        break missingId;
      }

      id = R.id.rl_no;
      RelativeLayout rlNo = ViewBindings.findChildViewById(rootView, id);
      if (rlNo == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a RelativeLayout.
      return new ViewLoadMoreBinding((RelativeLayout) rootView, iv, rlLoading, rlNo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
