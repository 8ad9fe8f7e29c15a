/*
 * Turns touches on the player view into view-angle changes and control toggles. Drags are
 * converted from pixels to degrees, rotated by the roll last given to setRoll, accumulated, and
 * sent to the VrVideoRenderer as yaw and pitch offsets. A press released near where it started
 * shows or hides the StyledPlayerControlView and the bars in the binding.
 */
package com.selvaria.leiatube;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.selvaria.leiatube.databinding.PlayerViewBinding;

class TouchTracker implements View.OnTouchListener {

  /**
   * Pixels of drag per degree of view rotation: a 50 px drag moves the view 2 degrees.
   */
  static final float PX_PER_DEGREES = 25.0f;
  /**
   * Pitch limit in each direction; the running total is clamped, so dragging past it builds up
   * nothing.
   */
  static final float MAX_PITCH_DEGREES = 45.0f;

  private final VrVideoRenderer renderer;
  private final PlayerViewBinding mBinding;
  private final PointF previousTouchPointPx = new PointF();
  private final PointF accumulatedTouchOffsetDegrees = new PointF();
  private volatile float roll;
  private float startX;
  private float startY;
  private final StyledPlayerControlView mPlayerControlView;
  /**
   * Largest movement in pixels on each axis for a press to count as a click.
   */
  private int CLICK_ACTION_THRESHOLD = 200;

  public TouchTracker(final VrVideoRenderer renderer, final PlayerViewBinding binding,
      final StyledPlayerControlView playerControlView  ) {
    this.renderer = renderer;
    this.mBinding = binding;
    this.mPlayerControlView = playerControlView;
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      previousTouchPointPx.set(event.getX(), event.getY());
      startX = event.getX();
      startY = event.getY();
      return true;
    case MotionEvent.ACTION_MOVE:
      final float dx = (event.getX() - previousTouchPointPx.x) / PX_PER_DEGREES;
      final float dy = (event.getY() - previousTouchPointPx.y) / PX_PER_DEGREES;
      previousTouchPointPx.set(event.getX(), event.getY());
      // Read the volatile roll once so cos and sin use the same angle.
      final double currentRoll = roll;
      final float cos = (float) Math.cos(currentRoll);
      final float sin = (float) Math.sin(currentRoll);
      // Rotates the degree delta by the roll; with roll 0, a 50 px drag to the right lowers yaw by
      // 2 and leaves pitch alone.
      accumulatedTouchOffsetDegrees.x -= (cos * dx) - (sin * dy);
      accumulatedTouchOffsetDegrees.y += (sin * dx) + (cos * dy);
      accumulatedTouchOffsetDegrees.y = Math.max(-MAX_PITCH_DEGREES,
          Math.min(MAX_PITCH_DEGREES, accumulatedTouchOffsetDegrees.y));
      renderer.setPitchOffset(accumulatedTouchOffsetDegrees.y);
      renderer.setYawOffset(accumulatedTouchOffsetDegrees.x);
      return true;
    case MotionEvent.ACTION_UP:
      final float endX = event.getX();
      final float endY = event.getY();
      if (isAClick(startX, endX, startY, endY)) {
        if (mPlayerControlView.isVisible()) {
          mPlayerControlView.hide();
          mBinding.topBarGroup.setVisibility(View.GONE);
          mBinding.gainLayout.setVisibility(View.GONE);
        } else {
          // Controls reappear only while the buffering icon is gone, and the gain layout hidden
          // above is not shown again here.
          if (mBinding.bufferingIcon.getVisibility() == View.GONE) {
            mPlayerControlView.show();
            mBinding.topBarGroup.setVisibility(View.VISIBLE);
          }
        }
      }
      return true;
    }
    return false;
  }

  public void setRoll(final float roll) {
    // Stored negated, so ACTION_MOVE rotates by the opposite of the given angle.
    this.roll = -roll;
  }

  private boolean isAClick(final float startX, final float endX, final float startY,
      final float endY) {
    final float differenceX = Math.abs(startX - endX);
    final float differenceY = Math.abs(startY - endY);
    if (differenceX > CLICK_ACTION_THRESHOLD
        || differenceY > CLICK_ACTION_THRESHOLD) {
      return false;
    }

    return true;
  }
}
