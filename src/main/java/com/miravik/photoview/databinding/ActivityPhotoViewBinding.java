/*
 * Binds the photo viewer activity layout. inflate loads the layout and hands the root to bind,
 * which finds the back-button container, the back icon and the view pager, then wraps them with
 * the root in one object. bind checks the three views in a fixed order and throws on the first one
 * missing, naming its resource. The root must be a ConstraintLayout or the cast fails.
 */
package com.miravik.photoview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.miravik.photoview.HackyViewPager;
import com.miravik.photoview.R;

public final class ActivityPhotoViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final FrameLayout btnBack;
   @NonNull
   public final AppCompatImageView ivBack;
   @NonNull
   public final HackyViewPager viewPager;

   private ActivityPhotoViewBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout btnBack, @NonNull AppCompatImageView ivBack, @NonNull HackyViewPager viewPager) {
      this.rootView = rootView;
      this.btnBack = btnBack;
      this.ivBack = ivBack;
      this.viewPager = viewPager;
   }

   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityPhotoViewBinding inflate(@NonNull LayoutInflater inflater) {
      // With no parent, the root gets no layout params from a container and stays detached.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityPhotoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The view is inflated unattached and added afterwards, so layout params still come from
      // parent; attachToParent true with a null parent throws at addView.
      View root = inflater.inflate(R.layout.activity_photo_view, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityPhotoViewBinding bind(@NonNull View rootView) {
      // id tracks the view being looked up so a missing one can be reported
      int id = R.id.btn_back;
      FrameLayout btnBack = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
      if (btnBack != null) {
         id = R.id.iv_back;
         AppCompatImageView ivBack = (AppCompatImageView)ViewBindings.findChildViewById(rootView, id);
         if (ivBack != null) {
            id = R.id.view_pager;
            HackyViewPager viewPager = (HackyViewPager)ViewBindings.findChildViewById(rootView, id);
            if (viewPager != null) {
               // Reached only when all three lookups succeed; the root is cast to ConstraintLayout
               // here.
               return new ActivityPhotoViewBinding((ConstraintLayout)rootView, btnBack, ivBack, viewPager);
            }
         }
      }

      // Reached when any lookup returned null; id still holds the id of that view, so a missing
      // back icon reports the iv_back resource name.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
