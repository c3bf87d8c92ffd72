/*
 * Binds the layout_muse_navigation layout, a LinearLayout root with three items, asset, create and
 * inspiration, each made of a RelativeLayout, an AppCompatImageView and a TextView. inflate builds
 * the tree and passes it to bind, which finds all nine views by id under the root and either
 * returns a binding holding every one of them or throws a NullPointerException naming the first id
 * it could not find. No view is optional, so removing any of these ids from the layout makes bind
 * fail at runtime.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;

public final class LayoutMuseNavigationBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final AppCompatImageView ivAsset;

  public final AppCompatImageView ivCreate;

  public final AppCompatImageView ivInspiration;

  public final RelativeLayout rlAsset;

  public final RelativeLayout rlCreate;

  public final RelativeLayout rlInspiration;

  public final TextView tvAsset;

  public final TextView tvCreate;

  public final TextView tvInspiration;

  /**
   * Parameters are ordered by view kind, icons, then containers, then labels, each in asset,
   * create, inspiration order; bind passes them in that same order, so the two must change
   * together.
   */
  private LayoutMuseNavigationBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView ivAsset, @NonNull AppCompatImageView ivCreate,
      @NonNull AppCompatImageView ivInspiration, @NonNull RelativeLayout rlAsset,
      @NonNull RelativeLayout rlCreate, @NonNull RelativeLayout rlInspiration,
      @NonNull TextView tvAsset, @NonNull TextView tvCreate, @NonNull TextView tvInspiration) {
    this.rootView = rootView;
    this.ivAsset = ivAsset;
    this.ivCreate = ivCreate;
    this.ivInspiration = ivInspiration;
    this.rlAsset = rlAsset;
    this.rlCreate = rlCreate;
    this.rlInspiration = rlInspiration;
    this.tvAsset = tvAsset;
    this.tvCreate = tvCreate;
    this.tvInspiration = tvInspiration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMuseNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMuseNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_muse_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMuseNavigationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in that same order and stop at the first null; id is reassigned just before each
    // one, so after a break it names the failing view. For example, if rl_create and tv_asset are
    // both absent, the three icons and rl_asset are found, rl_create returns null, and the error
    // names rl_create.
    missingId: {
      id = R.id.iv_asset;
      AppCompatImageView ivAsset = ViewBindings.findChildViewById(rootView, id);
      if (ivAsset == null) {
        break missingId;
      }

      id = R.id.iv_create;
      AppCompatImageView ivCreate = ViewBindings.findChildViewById(rootView, id);
      if (ivCreate == null) {
        break missingId;
      }

      id = R.id.iv_inspiration;
      AppCompatImageView ivInspiration = ViewBindings.findChildViewById(rootView, id);
      if (ivInspiration == null) {
        break missingId;
      }

      id = R.id.rl_asset;
      RelativeLayout rlAsset = ViewBindings.findChildViewById(rootView, id);
      if (rlAsset == null) {
        break missingId;
      }

      id = R.id.rl_create;
      RelativeLayout rlCreate = ViewBindings.findChildViewById(rootView, id);
      if (rlCreate == null) {
        break missingId;
      }

      id = R.id.rl_inspiration;
      RelativeLayout rlInspiration = ViewBindings.findChildViewById(rootView, id);
      if (rlInspiration == null) {
        break missingId;
      }

      id = R.id.tv_asset;
      TextView tvAsset = ViewBindings.findChildViewById(rootView, id);
      if (tvAsset == null) {
        break missingId;
      }

      id = R.id.tv_create;
      TextView tvCreate = ViewBindings.findChildViewById(rootView, id);
      if (tvCreate == null) {
        break missingId;
      }

      id = R.id.tv_inspiration;
      TextView tvInspiration = ViewBindings.findChildViewById(rootView, id);
      if (tvInspiration == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded, so none of the stored fields is null; the
      // root is cast to LinearLayout only here, after the lookups, so a wrong root type surfaces
      // only once every child exists.
      return new LayoutMuseNavigationBinding((LinearLayout) rootView, ivAsset, ivCreate,
          ivInspiration, rlAsset, rlCreate, rlInspiration, tvAsset, tvCreate, tvInspiration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
