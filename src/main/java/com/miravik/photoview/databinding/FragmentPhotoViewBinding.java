/*
 * Binds the photo fragment layout, whose FrameLayout root must contain a PhotoView with id
 * photo_view. inflate loads the layout and delegates to bind, which throws with the resource name
 * when that view is absent.
 */
package com.miravik.photoview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.miravik.photoview.R;
import com.github.chrisbanes.photoview.PhotoView;

public final class FragmentPhotoViewBinding {
   @NonNull
   private final FrameLayout rootView;
   @NonNull
   public final PhotoView photoView;

   private FragmentPhotoViewBinding(@NonNull FrameLayout rootView, @NonNull PhotoView photoView) {
      this.rootView = rootView;
      this.photoView = photoView;
   }

   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static FragmentPhotoViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Follows the same inflate-then-add order as the activity binding: parent supplies layout
      // params, and a null parent with attachToParent true throws at addView.
      View root = inflater.inflate(R.layout.fragment_photo_view, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static FragmentPhotoViewBinding bind(@NonNull View rootView) {
      int id = R.id.photo_view;
      PhotoView photoView = (PhotoView)ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
         throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
      } else {
         // The root is cast to FrameLayout, so binding a root of another view type throws
         // ClassCastException.
         return new FragmentPhotoViewBinding((FrameLayout)rootView, photoView);
      }
   }
}
