/*
 * Video layouts; Unknown makes the renderer draw a single full-surface view.
 */
package com.welterex.vrplayer

enum class Stereo3DType {
    Unknown, LeftRight180, TopBottom360, LeftRight360
}
