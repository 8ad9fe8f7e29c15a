package com.selvaria.leiatube

import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.Harness.waitUntil
import com.selvaria.leiatube.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun sharedLinkPlaysThrough3DPipeline() {
        val activity = Harness.share("look at this ${TestMedia.mono()} now").get()
        val binding = field<ActivityMainBinding>(activity, "mBinding")
        assertEquals(View.VISIBLE, binding.loadingGroup.visibility)
        waitUntil(what = "player view") { binding.playerView.visibility == View.VISIBLE }
        assertEquals(VideoType.MONO, field(binding.playerView, "mCurrentVideoType"))
        Harness.composite(binding.playerView)
        waitUntil(what = "prepared player") {
            field<SimpleExoPlayer?>(binding.playerView, "player")?.playbackState.let { it != null && it != Player.STATE_IDLE }
        }
    }
}
