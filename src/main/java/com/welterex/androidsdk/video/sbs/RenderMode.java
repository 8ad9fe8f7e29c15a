package com.welterex.androidsdk.video.sbs;

/**
 * What SbsVideoRenderer draws: GO4V synthesizes the views from the pair and its disparity, STEREO
 * fills the views with the two eyes as they are, DISPARITY shows the disparity map and BLANK passes
 * the frame through unchanged.
 */
public enum RenderMode {
    GO4V,
    STEREO,
    DISPARITY,
    BLANK
}
