/*
 * Holds typed references to the views of the activity_main layout, so callers can reach them
 * without doing their own lookups. inflate builds the layout and hands its root to bind. bind
 * looks up all twenty child views by id and only then calls the private constructor; a missing
 * view stops binding with a NullPointerException that names its resource. getRoot returns the
 * ConstraintLayout that bind received.
 */
package com.selvaria.leiatube.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvaria.leiatube.PlayerView;
import com.selvaria.leiatube.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is also the value getRoot returns; bind casts the passed view to ConstraintLayout, so a
   * root of another class throws ClassCastException there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView facebookTv;

  @NonNull
  public final TextView headingTv;

  /**
   * A ConstraintLayout Group, so setting its visibility applies to every view it references.
   */
  @NonNull
  public final Group instructionsGroup;

  @NonNull
  public final Group loadingGroup;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ImageView logoTextIv;

  /**
   * The PlayerView class from this app's own package.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView playlistTv;

  @NonNull
  public final View shadowView;

  @NonNull
  public final ImageView shareGraphicIv;

  @NonNull
  public final TextView stepsTv1;

  @NonNull
  public final TextView stepsTv2;

  @NonNull
  public final TextView stepsTv3;

  @NonNull
  public final TextView tutorialTv;

  @NonNull
  public final TextView twitchTv;

  @NonNull
  public final TextView versionTv;

  @NonNull
  public final TextView vimeoTv;

  @NonNull
  public final TextView youtubeTv;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView errorText,
      @NonNull TextView facebookTv, @NonNull TextView headingTv, @NonNull Group instructionsGroup,
      @NonNull Group loadingGroup, @NonNull ProgressBar loadingProgressBar,
      @NonNull TextView loadingText, @NonNull ImageView logoTextIv,
      @NonNull PlayerView playerView, @NonNull TextView playlistTv, @NonNull View shadowView,
      @NonNull ImageView shareGraphicIv, @NonNull TextView stepsTv1, @NonNull TextView stepsTv2,
      @NonNull TextView stepsTv3, @NonNull TextView tutorialTv, @NonNull TextView twitchTv,
      @NonNull TextView versionTv, @NonNull TextView vimeoTv, @NonNull TextView youtubeTv) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.facebookTv = facebookTv;
    this.headingTv = headingTv;
    this.instructionsGroup = instructionsGroup;
    this.loadingGroup = loadingGroup;
    this.loadingProgressBar = loadingProgressBar;
    this.loadingText = loadingText;
    this.logoTextIv = logoTextIv;
    this.playerView = playerView;
    this.playlistTv = playlistTv;
    this.shadowView = shadowView;
    this.shareGraphicIv = shareGraphicIv;
    this.stepsTv1 = stepsTv1;
    this.stepsTv2 = stepsTv2;
    this.stepsTv3 = stepsTv3;
    this.tutorialTv = tutorialTv;
    this.twitchTv = twitchTv;
    this.versionTv = versionTv;
    this.vimeoTv = vimeoTv;
    this.youtubeTv = youtubeTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root comes back unattached and without layout params derived from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so parent only supplies layout params; when attachToParent is
    // true the root is added by addView below, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding's root is the inflated layout root itself.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.error_text;
      // findChildViewById searches the views below rootView for the id, and null means no such
      // view.
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.facebook_tv;
      TextView facebookTv = ViewBindings.findChildViewById(rootView, id);
      if (facebookTv == null) {
        break missingId;
      }

      id = R.id.heading_tv;
      TextView headingTv = ViewBindings.findChildViewById(rootView, id);
      if (headingTv == null) {
        break missingId;
      }

      id = R.id.instructions_group;
      Group instructionsGroup = ViewBindings.findChildViewById(rootView, id);
      if (instructionsGroup == null) {
        break missingId;
      }

      id = R.id.loading_group;
      Group loadingGroup = ViewBindings.findChildViewById(rootView, id);
      if (loadingGroup == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.logo_text_iv;
      ImageView logoTextIv = ViewBindings.findChildViewById(rootView, id);
      if (logoTextIv == null) {
        break missingId;
      }

      id = R.id.player_view;
      // Assigning the result to PlayerView casts the found view, so an element with this id of a
      // different class throws ClassCastException instead of taking the missing-view path.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.playlist_tv;
      TextView playlistTv = ViewBindings.findChildViewById(rootView, id);
      if (playlistTv == null) {
        break missingId;
      }

      id = R.id.shadow_view;
      View shadowView = ViewBindings.findChildViewById(rootView, id);
      if (shadowView == null) {
        break missingId;
      }

      id = R.id.share_graphic_iv;
      ImageView shareGraphicIv = ViewBindings.findChildViewById(rootView, id);
      if (shareGraphicIv == null) {
        break missingId;
      }

      id = R.id.steps_tv_1;
      TextView stepsTv1 = ViewBindings.findChildViewById(rootView, id);
      if (stepsTv1 == null) {
        break missingId;
      }

      id = R.id.steps_tv_2;
      TextView stepsTv2 = ViewBindings.findChildViewById(rootView, id);
      if (stepsTv2 == null) {
        break missingId;
      }

      id = R.id.steps_tv_3;
      TextView stepsTv3 = ViewBindings.findChildViewById(rootView, id);
      if (stepsTv3 == null) {
        break missingId;
      }

      id = R.id.tutorial_tv;
      TextView tutorialTv = ViewBindings.findChildViewById(rootView, id);
      if (tutorialTv == null) {
        break missingId;
      }

      id = R.id.twitch_tv;
      TextView twitchTv = ViewBindings.findChildViewById(rootView, id);
      if (twitchTv == null) {
        break missingId;
      }

      id = R.id.version_tv;
      TextView versionTv = ViewBindings.findChildViewById(rootView, id);
      if (versionTv == null) {
        break missingId;
      }

      id = R.id.vimeo_tv;
      TextView vimeoTv = ViewBindings.findChildViewById(rootView, id);
      if (vimeoTv == null) {
        break missingId;
      }

      id = R.id.youtube_tv;
      TextView youtubeTv = ViewBindings.findChildViewById(rootView, id);
      if (youtubeTv == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeed.
      return new ActivityMainBinding((ConstraintLayout) rootView, errorText, facebookTv, headingTv,
          instructionsGroup, loadingGroup, loadingProgressBar, loadingText, logoTextIv, playerView,
          playlistTv, shadowView, shareGraphicIv, stepsTv1, stepsTv2, stepsTv3, tutorialTv,
          twitchTv, versionTv, vimeoTv, youtubeTv);
    }
    // Reached only by a break, so id still holds the failed lookup's id, for example
    // R.id.playlist_tv when only that view is absent; getResourceName turns it into the full
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers get a failure rather than a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
