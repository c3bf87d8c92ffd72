/*
 * Binds the view_kuikly_player layout, whose root is a Media3 PlayerView; bind wraps that root
 * without searching for children, so rootView and kuiklyPlayerView refer to the same view.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.miravik.R;

public final class ViewKuiklyPlayerBinding implements ViewBinding {
  private final PlayerView rootView;

  public final PlayerView kuiklyPlayerView;

  private ViewKuiklyPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView kuiklyPlayerView) {
    this.rootView = rootView;
    this.kuiklyPlayerView = kuiklyPlayerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewKuiklyPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewKuiklyPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout's own root; with attachToParent true, parent
    // must be non-null for the addView below.
    View root = inflater.inflate(R.layout.view_kuikly_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewKuiklyPlayerBinding bind(@NonNull View rootView) {
    // The explicit check makes a null root fail here with the message rootView instead of at the
    // cast below; a non-null root that is not a PlayerView throws ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PlayerView kuiklyPlayerView = (PlayerView) rootView;

    return new ViewKuiklyPlayerBinding((PlayerView) rootView, kuiklyPlayerView);
  }
}
