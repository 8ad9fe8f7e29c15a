package com.selvaria.leiatube

// Simple top level representation of the video file type
enum class VideoType {
    MONO,
    STEREO_HALF,
    STEREO_FULL,
    VR,
    STEREO_VR,
    /**
     * The leading underscore is needed because an identifier cannot start with a digit.
     */
    _180_VR  // VR 180 videos
}
