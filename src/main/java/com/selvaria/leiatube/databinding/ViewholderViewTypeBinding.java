/*
 * Binds the three children of the viewholder_view_type layout (two ImageViews and a TextView) to
 * final fields on a ConstraintLayout root. inflate builds the tree and hands it to bind. bind
 * looks up each child by id and builds the binding only when all three exist; otherwise it throws.
 */
package com.selvaria.leiatube.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvaria.leiatube.R;

public final class ViewholderViewTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView dotIv;

  @NonNull
  public final ImageView tickIv;

  @NonNull
  public final TextView videoTypeTv;

  /**
   * Private, and reached only from bind. dotIv and tickIv share a type, so swapping their
   * arguments would still compile; the order must match the call in bind.
   */
  private ViewholderViewTypeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView dotIv,
      @NonNull ImageView tickIv, @NonNull TextView videoTypeTv) {
    this.rootView = rootView;
    this.dotIv = dotIv;
    this.tickIv = tickIv;
    this.videoTypeTv = videoTypeTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewholderViewTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewholderViewTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.viewholder_view_type, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewholderViewTypeBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // A failed lookup leaves id on that view's resource and jumps to the throw. dot_iv is checked
    // first, so it is the one named when all three views are absent.
    missingId: {
      id = R.id.dot_iv;
      ImageView dotIv = ViewBindings.findChildViewById(rootView, id);
      if (dotIv == null) {
        break missingId;
      }

      id = R.id.tick_iv;
      ImageView tickIv = ViewBindings.findChildViewById(rootView, id);
      if (tickIv == null) {
        break missingId;
      }

      id = R.id.video_type_tv;
      TextView videoTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (videoTypeTv == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed. The root must be a ConstraintLayout, or this
      // cast throws a ClassCastException.
      return new ViewholderViewTypeBinding((ConstraintLayout) rootView, dotIv, tickIv,
          videoTypeTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
