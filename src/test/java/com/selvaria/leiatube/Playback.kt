package com.selvaria.leiatube

import android.graphics.SurfaceTexture
import android.view.Surface
import com.fasterxml.jackson.databind.ObjectMapper
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.databinding.ActivityMainBinding
import com.yausername.youtubedl_android.mapper.VideoInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity started with no share, whose PlayerView plays clips as the app drives it. */
class Playback {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val view: PlayerView = field<ActivityMainBinding>(controller.get(), "mBinding").playerView

    /** setVideoInfo with the video info yt-dlp gives for a direct link, then the compositor's part. */
    fun play(url: String, type: VideoType) {
        val json = """{"url":"$url","webpage_url":"$url","formats":[{"format_id":"mp4","url":"$url"}]}"""
        view.setVideoInfo(ObjectMapper().readValue(json, VideoInfo::class.java), type)
        Harness.composite(view)
    }

    fun <T> of(name: String): T = field(view, name)

    fun prepared() = Harness.prepared(view)

    /** The SurfaceTexture behind the player's video surface. */
    fun playerTexture(): SurfaceTexture? =
        (field<Any?>(field(Harness.player(view)!!, "player"), "videoOutput") as Surface?)
            ?.let { shadowOf(it).surfaceTexture }

    fun close() {
        view.onDestroy()
        controller.pause().stop().destroy()
    }
}
