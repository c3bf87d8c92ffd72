/*
 * Binds the views of the activity_system_permission layout to typed final fields, so callers can
 * use them without doing their own lookups. Either inflate overload builds the view tree from that
 * layout and passes its root to bind; bind on its own wraps a tree inflated elsewhere. bind looks
 * up 25 child ids in a fixed order, stops and throws at the first one that is absent, and
 * otherwise hands every found view to the private constructor. An instance can therefore only be
 * obtained with all views present, and it holds no state beyond those references.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;
import com.miravik.widget.CustomTitleView;

/**
 * Every field is final and set once in the constructor, so a binding keeps pointing at the views
 * found when it was created, even if the tree changes later.
 */
public final class ActivitySystemPermissionBinding {
  /**
   * Private root of the tree. The cast in bind requires it to be a ConstraintLayout, and getRoot
   * is the only way to reach it from outside.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The camera, other, photo and voice fields form parallel sets: a setting layout, an item
   * layout, an arrow image, and title and status text views. Each view has its own id, so adding a
   * set means adding new fields, constructor parameters and lookup blocks.
   */
  @NonNull
  public final ConstraintLayout btnCameraSetting;

  @NonNull
  public final ConstraintLayout btnOtherSetting;

  @NonNull
  public final ConstraintLayout btnPhotoSetting;

  @NonNull
  public final ConstraintLayout btnVoiceSetting;

  /**
   * The dividers are typed as plain View, so bind accepts any view class that carries those ids.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final ConstraintLayout itemCamera;

  @NonNull
  public final ConstraintLayout itemOther;

  @NonNull
  public final ConstraintLayout itemPhoto;

  @NonNull
  public final ConstraintLayout itemVoice;

  @NonNull
  public final AppCompatImageView ivCameraArrow;

  @NonNull
  public final AppCompatImageView ivOtherArrow;

  @NonNull
  public final AppCompatImageView ivPhotoArrow;

  @NonNull
  public final AppCompatImageView ivVoiceArrow;

  /**
   * The lookup's generic result is cast to LinearLayout when it is assigned in bind, so a view
   * with this id but a different class fails there with ClassCastException.
   */
  @NonNull
  public final LinearLayout permissionModule;

  @NonNull
  public final CustomTitleView titleView;

  @NonNull
  public final AppCompatTextView tvCameraStatus;

  @NonNull
  public final AppCompatTextView tvCameraTitle;

  @NonNull
  public final AppCompatTextView tvOtherStatus;

  @NonNull
  public final AppCompatTextView tvOtherTitle;

  @NonNull
  public final AppCompatTextView tvPhotoStatus;

  @NonNull
  public final AppCompatTextView tvPhotoTitle;

  @NonNull
  public final AppCompatTextView tvVoiceStatus;

  @NonNull
  public final AppCompatTextView tvVoiceTitle;

  /**
   * Private, so bind is the only creator. Many neighbouring parameters share a type, so a swapped
   * argument in bind's new call would still compile; keep both orders aligned.
   */
  private ActivitySystemPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout btnCameraSetting, @NonNull ConstraintLayout btnOtherSetting,
      @NonNull ConstraintLayout btnPhotoSetting, @NonNull ConstraintLayout btnVoiceSetting,
      @NonNull View divider1, @NonNull View divider2, @NonNull View divider3,
      @NonNull ConstraintLayout itemCamera, @NonNull ConstraintLayout itemOther,
      @NonNull ConstraintLayout itemPhoto, @NonNull ConstraintLayout itemVoice,
      @NonNull AppCompatImageView ivCameraArrow, @NonNull AppCompatImageView ivOtherArrow,
      @NonNull AppCompatImageView ivPhotoArrow, @NonNull AppCompatImageView ivVoiceArrow,
      @NonNull LinearLayout permissionModule, @NonNull CustomTitleView titleView,
      @NonNull AppCompatTextView tvCameraStatus, @NonNull AppCompatTextView tvCameraTitle,
      @NonNull AppCompatTextView tvOtherStatus, @NonNull AppCompatTextView tvOtherTitle,
      @NonNull AppCompatTextView tvPhotoStatus, @NonNull AppCompatTextView tvPhotoTitle,
      @NonNull AppCompatTextView tvVoiceStatus, @NonNull AppCompatTextView tvVoiceTitle) {
    this.rootView = rootView;
    this.btnCameraSetting = btnCameraSetting;
    this.btnOtherSetting = btnOtherSetting;
    this.btnPhotoSetting = btnPhotoSetting;
    this.btnVoiceSetting = btnVoiceSetting;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.itemCamera = itemCamera;
    this.itemOther = itemOther;
    this.itemPhoto = itemPhoto;
    this.itemVoice = itemVoice;
    this.ivCameraArrow = ivCameraArrow;
    this.ivOtherArrow = ivOtherArrow;
    this.ivPhotoArrow = ivPhotoArrow;
    this.ivVoiceArrow = ivVoiceArrow;
    this.permissionModule = permissionModule;
    this.titleView = titleView;
    this.tvCameraStatus = tvCameraStatus;
    this.tvCameraTitle = tvCameraTitle;
    this.tvOtherStatus = tvOtherStatus;
    this.tvOtherTitle = tvOtherTitle;
    this.tvPhotoStatus = tvPhotoStatus;
    this.tvPhotoTitle = tvPhotoTitle;
    this.tvVoiceStatus = tvVoiceStatus;
    this.tvVoiceTitle = tvVoiceTitle;
  }

  /**
   * Returns the root that bind received, already cast, which is the top of the tree every public
   * field was found in.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the layout's root attributes are not turned into layout params, and
   * the caller must add the view to a hierarchy itself.
   */
  @NonNull
  public static ActivitySystemPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySystemPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so parent only supplies layout params.
    // LayoutInflater returns the parent when it attaches, and this way bind always gets the
    // layout's own root.
    View root = inflater.inflate(R.layout.activity_system_permission, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySystemPermissionBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // In a labeled block, a break skips past the return straight to the error code, so reaching
    // the return means all 25 lookups succeeded.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the failing id.
      // Lookups run in field order, so if both divider_2 and tv_voice_title were absent, only
      // divider_2 would be reported.
      id = R.id.btn_camera_setting;
      ConstraintLayout btnCameraSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraSetting == null) {
        break missingId;
      }

      id = R.id.btn_other_setting;
      ConstraintLayout btnOtherSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnOtherSetting == null) {
        break missingId;
      }

      id = R.id.btn_photo_setting;
      ConstraintLayout btnPhotoSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoSetting == null) {
        break missingId;
      }

      id = R.id.btn_voice_setting;
      ConstraintLayout btnVoiceSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSetting == null) {
        break missingId;
      }

      id = R.id.divider_1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider_2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider_3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.item_camera;
      ConstraintLayout itemCamera = ViewBindings.findChildViewById(rootView, id);
      if (itemCamera == null) {
        break missingId;
      }

      id = R.id.item_other;
      ConstraintLayout itemOther = ViewBindings.findChildViewById(rootView, id);
      if (itemOther == null) {
        break missingId;
      }

      id = R.id.item_photo;
      ConstraintLayout itemPhoto = ViewBindings.findChildViewById(rootView, id);
      if (itemPhoto == null) {
        break missingId;
      }

      id = R.id.item_voice;
      ConstraintLayout itemVoice = ViewBindings.findChildViewById(rootView, id);
      if (itemVoice == null) {
        break missingId;
      }

      id = R.id.iv_camera_arrow;
      AppCompatImageView ivCameraArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraArrow == null) {
        break missingId;
      }

      id = R.id.iv_other_arrow;
      AppCompatImageView ivOtherArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivOtherArrow == null) {
        break missingId;
      }

      id = R.id.iv_photo_arrow;
      AppCompatImageView ivPhotoArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoArrow == null) {
        break missingId;
      }

      id = R.id.iv_voice_arrow;
      AppCompatImageView ivVoiceArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivVoiceArrow == null) {
        break missingId;
      }

      id = R.id.permission_module;
      LinearLayout permissionModule = ViewBindings.findChildViewById(rootView, id);
      if (permissionModule == null) {
        break missingId;
      }

      id = R.id.title_view;
      CustomTitleView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.tv_camera_status;
      AppCompatTextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
        break missingId;
      }

      id = R.id.tv_camera_title;
      AppCompatTextView tvCameraTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraTitle == null) {
        break missingId;
      }

      id = R.id.tv_other_status;
      AppCompatTextView tvOtherStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOtherStatus == null) {
        break missingId;
      }

      id = R.id.tv_other_title;
      AppCompatTextView tvOtherTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOtherTitle == null) {
        break missingId;
      }

      id = R.id.tv_photo_status;
      AppCompatTextView tvPhotoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoStatus == null) {
        break missingId;
      }

      id = R.id.tv_photo_title;
      AppCompatTextView tvPhotoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoTitle == null) {
        break missingId;
      }

      id = R.id.tv_voice_status;
      AppCompatTextView tvVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceStatus == null) {
        break missingId;
      }

      id = R.id.tv_voice_title;
      AppCompatTextView tvVoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceTitle == null) {
        break missingId;
      }

      // This is where rootView must actually be a ConstraintLayout; otherwise the cast throws
      // ClassCastException even though every child was found.
      return new ActivitySystemPermissionBinding((ConstraintLayout) rootView, btnCameraSetting,
          btnOtherSetting, btnPhotoSetting, btnVoiceSetting, divider1, divider2, divider3,
          itemCamera, itemOther, itemPhoto, itemVoice, ivCameraArrow, ivOtherArrow, ivPhotoArrow,
          ivVoiceArrow, permissionModule, titleView, tvCameraStatus, tvCameraTitle, tvOtherStatus,
          tvOtherTitle, tvPhotoStatus, tvPhotoTitle, tvVoiceStatus, tvVoiceTitle);
    }
    // getResourceName turns the numeric id into its full package, type and entry name, so the
    // message names the missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
