package com.selvaria.leiatube

import android.view.View
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.databinding.ActivityMainBinding
import com.welterex.androidsdk.display.LeiaSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, from the launcher or with a shared text, and prints what it
 * does until the player is prepared or the error shows (120 s at most):
 * `mvn -B -q test -Dtest=Start -Dshare="watch http://127.0.0.1:8000/clip.mp4"`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        Harness.addRotationSensor() // Robolectric's SensorManager has none
        val share = System.getProperty("share").orEmpty()
        val controller = if (share.isEmpty()) Robolectric.buildActivity(MainActivity::class.java).setup()
        else Harness.share(share)
        // The window gets focus back, as when the system closes DummyActivity.
        val activity = controller.windowFocusChanged(true).get()
        val binding = field<ActivityMainBinding>(activity, "mBinding")
        fun shown(view: View) = view.visibility == View.VISIBLE
        println("screen: instructions=${shown(binding.instructionsGroup)} loading=${shown(binding.loadingGroup)} ${binding.versionTv.text}")
        if (share.isEmpty()) return
        Harness.waitUntil(120, "the player or the error") {
            if (shown(binding.playerView)) Harness.composite(binding.playerView)
            shown(binding.errorText) || Harness.prepared(binding.playerView)
        }
        if (shown(binding.errorText)) println("screen: error \"${binding.errorText.text}\"")
        else println(
            "screen: player, type ${field<VideoType>(binding.playerView, "mCurrentVideoType")}, " +
                "display ${LeiaSDK.getDisplayManager(activity)?.backlightMode}"
        )
    }
}
