/*
 * Binds the children of the player_view layout to typed, final fields so that callers can reach
 * each view without repeated lookups. Callers get an instance either from inflate, which builds
 * the view tree from the layout resource, or from bind, when the tree already exists; both paths
 * end in bind. bind finds the eighteen children by id in a fixed order and builds the binding only
 * when every one of them is present. If any child is missing, bind throws instead.
 */
package com.selvaria.leiatube.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.selvaria.leiatube.R;
import com.welterex.androidsdk.core.AntialiasingTextView;

public final class PlayerViewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it is given to
   * ConstraintLayout, so the layout's root element must be one, or bind throws a
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is non-null once construction finishes, because the constructor is
   * reached only after bind has found every child. Callers therefore need no null checks when
   * reading these fields.
   */
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ProgressBar bufferingIcon;

  @NonNull
  public final ImageView feedbackIv;

  @NonNull
  public final ConstraintLayout gainLayout;

  @NonNull
  public final VerticalSeekBar gainMultiplierSlider;

  @NonNull
  public final VerticalSeekBarWrapper gainMultiplierSliderWrapper;

  @NonNull
  public final AntialiasingTextView gainTextView;

  @NonNull
  public final AntialiasingTextView gainTv;

  @NonNull
  public final View listViewDummy;

  @NonNull
  public final StyledPlayerControlView playerControlView;

  @NonNull
  public final StyledPlayerControlView playerControlViewLive;

  @NonNull
  public final FrameLayout quadHolder;

  @NonNull
  public final Group topBarGainGroup;

  @NonNull
  public final Group topBarGroup;

  @NonNull
  public final View topBarView;

  @NonNull
  public final AntialiasingTextView videoType;

  @NonNull
  public final AntialiasingTextView videoTypeTv;

  @NonNull
  public final ListView viewTypeLv;

  /**
   * Private, so instances come only from bind, which passes views it has already checked. The
   * argument order must match the call in bind. Several parameters share a type (two
   * StyledPlayerControlView, two Group, two View, four AntialiasingTextView), so a swapped pair
   * would still compile.
   */
  private PlayerViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull ProgressBar bufferingIcon, @NonNull ImageView feedbackIv,
      @NonNull ConstraintLayout gainLayout, @NonNull VerticalSeekBar gainMultiplierSlider,
      @NonNull VerticalSeekBarWrapper gainMultiplierSliderWrapper,
      @NonNull AntialiasingTextView gainTextView, @NonNull AntialiasingTextView gainTv,
      @NonNull View listViewDummy, @NonNull StyledPlayerControlView playerControlView,
      @NonNull StyledPlayerControlView playerControlViewLive, @NonNull FrameLayout quadHolder,
      @NonNull Group topBarGainGroup, @NonNull Group topBarGroup, @NonNull View topBarView,
      @NonNull AntialiasingTextView videoType, @NonNull AntialiasingTextView videoTypeTv,
      @NonNull ListView viewTypeLv) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bufferingIcon = bufferingIcon;
    this.feedbackIv = feedbackIv;
    this.gainLayout = gainLayout;
    this.gainMultiplierSlider = gainMultiplierSlider;
    this.gainMultiplierSliderWrapper = gainMultiplierSliderWrapper;
    this.gainTextView = gainTextView;
    this.gainTv = gainTv;
    this.listViewDummy = listViewDummy;
    this.playerControlView = playerControlView;
    this.playerControlViewLive = playerControlViewLive;
    this.quadHolder = quadHolder;
    this.topBarGainGroup = topBarGainGroup;
    this.topBarGroup = topBarGroup;
    this.topBarView = topBarView;
    this.videoType = videoType;
    this.videoTypeTv = videoTypeTv;
    this.viewTypeLv = viewTypeLv;
  }

  /**
   * Returns the same root that was inflated or passed to bind. This is the view to hand to
   * setContentView or to add to a container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left unattached and its layout_ attributes are not
   * resolved against any container.
   */
  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.player_view, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the root is attached, so a missing child still throws even though the
    // root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static PlayerViewBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the constructor call and
    // leaves id set to the resource that failed. Checks run in the order below, so when several
    // views are missing only the first one checked is named. For example, if both gain_tv and
    // video_type are absent, gain_tv is reported.
    missingId: {
      id = R.id.back_button;
      // findChildViewById searches the children of rootView, not rootView itself, and returns the
      // result as the declared type. A view that has the right id but a different class throws a
      // ClassCastException here instead of breaking out.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.buffering_icon;
      ProgressBar bufferingIcon = ViewBindings.findChildViewById(rootView, id);
      if (bufferingIcon == null) {
        break missingId;
      }

      id = R.id.feedback_iv;
      ImageView feedbackIv = ViewBindings.findChildViewById(rootView, id);
      if (feedbackIv == null) {
        break missingId;
      }

      id = R.id.gain_layout;
      ConstraintLayout gainLayout = ViewBindings.findChildViewById(rootView, id);
      if (gainLayout == null) {
        break missingId;
      }

      id = R.id.gain_multiplier_slider;
      VerticalSeekBar gainMultiplierSlider = ViewBindings.findChildViewById(rootView, id);
      if (gainMultiplierSlider == null) {
        break missingId;
      }

      id = R.id.gain_multiplier_slider_wrapper;
      VerticalSeekBarWrapper gainMultiplierSliderWrapper = ViewBindings.findChildViewById(rootView, id);
      if (gainMultiplierSliderWrapper == null) {
        break missingId;
      }

      id = R.id.gain_text_view;
      AntialiasingTextView gainTextView = ViewBindings.findChildViewById(rootView, id);
      if (gainTextView == null) {
        break missingId;
      }

      id = R.id.gain_tv;
      AntialiasingTextView gainTv = ViewBindings.findChildViewById(rootView, id);
      if (gainTv == null) {
        break missingId;
      }

      id = R.id.list_view_dummy;
      View listViewDummy = ViewBindings.findChildViewById(rootView, id);
      if (listViewDummy == null) {
        break missingId;
      }

      id = R.id.player_control_view;
      StyledPlayerControlView playerControlView = ViewBindings.findChildViewById(rootView, id);
      if (playerControlView == null) {
        break missingId;
      }

      id = R.id.player_control_view_live;
      StyledPlayerControlView playerControlViewLive = ViewBindings.findChildViewById(rootView, id);
      if (playerControlViewLive == null) {
        break missingId;
      }

      id = R.id.quad_holder;
      FrameLayout quadHolder = ViewBindings.findChildViewById(rootView, id);
      if (quadHolder == null) {
        break missingId;
      }

      id = R.id.top_bar_gain_group;
      Group topBarGainGroup = ViewBindings.findChildViewById(rootView, id);
      if (topBarGainGroup == null) {
        break missingId;
      }

      id = R.id.top_bar_group;
      Group topBarGroup = ViewBindings.findChildViewById(rootView, id);
      if (topBarGroup == null) {
        break missingId;
      }

      id = R.id.top_bar_view;
      View topBarView = ViewBindings.findChildViewById(rootView, id);
      if (topBarView == null) {
        break missingId;
      }

      id = R.id.video_type;
      AntialiasingTextView videoType = ViewBindings.findChildViewById(rootView, id);
      if (videoType == null) {
        break missingId;
      }

      id = R.id.video_type_tv;
      AntialiasingTextView videoTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (videoTypeTv == null) {
        break missingId;
      }

      id = R.id.view_type_lv;
      ListView viewTypeLv = ViewBindings.findChildViewById(rootView, id);
      if (viewTypeLv == null) {
        break missingId;
      }

      return new PlayerViewBinding((ConstraintLayout) rootView, backButton, bufferingIcon,
          feedbackIv, gainLayout, gainMultiplierSlider, gainMultiplierSliderWrapper, gainTextView,
          gainTv, listViewDummy, playerControlView, playerControlViewLive, quadHolder,
          topBarGainGroup, topBarGroup, topBarView, videoType, videoTypeTv, viewTypeLv);
    }
    // getResourceName gives the full package:type/entry name, so the message identifies the
    // failing view without the reader having to decode the integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
