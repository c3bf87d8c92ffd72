/*
 * Binds a content image and a placeholder image inflated straight into a caller-supplied parent,
 * which then serves as the binding's root. bind finds the ShapeableImageView iv_content and the
 * ImageView iv_placeholder beneath that root and throws naming whichever is missing first.
 */
package com.teldano.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldano.R;
import com.google.android.material.imageview.ShapeableImageView;

@SuppressWarnings("unused")
public final class ViewPlaceholderImageBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ShapeableImageView ivContent;

  @NonNull
  public final ImageView ivPlaceholder;

  private ViewPlaceholderImageBinding(@NonNull View rootView,
      @NonNull ShapeableImageView ivContent, @NonNull ImageView ivPlaceholder) {
    this.rootView = rootView;
    this.ivContent = ivContent;
    this.ivPlaceholder = ivPlaceholder;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlaceholderImageBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation alone does not stop null, so this check throws with the message "parent"
    // before inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent attaches the views to it, so binding the parent lets both lookups
    // find them.
    inflater.inflate(R.layout.view_placeholder_image, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewPlaceholderImageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id tracks the lookup in progress; if iv_content is found but iv_placeholder is not, the
      // message ends in iv_placeholder's resource name.
      id = R.id.iv_content;
      ShapeableImageView ivContent = ViewBindings.findChildViewById(rootView, id);
      if (ivContent == null) {
        break missingId;
      }

      id = R.id.iv_placeholder;
      ImageView ivPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (ivPlaceholder == null) {
        break missingId;
      }

      return new ViewPlaceholderImageBinding(rootView, ivContent, ivPlaceholder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
