/*
 * Runs MainActivity's player screen against clips from TestMedia's local server, checking the
 * intents it starts, the backlight mode, the player it holds and the files it writes. open records
 * every controller, so tearDown can destroy all activities a test opened. tearDown also clears the
 * remote config property and the global TransformHolder, so no test leaks state into the next.
 * shown waits for the view and prepared then runs the compositor and waits for the player. fail
 * injects a player error, and drainStarted empties the started-activity queue so each check sees
 * only new intents.
 */
package com.selvaria.leiatube

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.view.View
import app.depthview.TransformHolder
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.util.ListenerSet
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.Harness.waitPlaying
import com.selvaria.leiatube.Harness.waitUntil
import com.selvaria.leiatube.databinding.ActivityMainBinding
import com.welterex.androidsdk.core.QuadView
import com.welterex.androidsdk.display.BacklightDisableReason
import com.welterex.androidsdk.display.BacklightEventListener
import com.welterex.androidsdk.display.LeiaDisplayManager.BacklightMode
import com.welterex.androidsdk.display.LeiaSDK
import com.yausername.youtubedl_android.mapper.VideoInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** The player screen: feedback, back, leaving and returning, playback errors, key frames, the throttled format list and the display modes, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * One test may open several activities, for example the back test opens three.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Looked up on each access, from the application context.
     */
    private val display get() = LeiaSDK.getDisplayManager(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        System.clearProperty("leiatube.remoteConfig")
        // TransformHolder.instance is global, so a counting holder set by one test would otherwise
        // stay in place for later ones.
        TransformHolder.instance = null
    }

    /** Starts MainActivity, with [text] shared into it if given; [focus] gives its window focus. */
    private fun open(text: String? = null, focus: Boolean = false): MainActivity {
        // Without text the activity starts from the default intent and shows no player.
        val controller = if (text == null) Robolectric.buildActivity(MainActivity::class.java).setup()
        else Harness.share(text)
        controllers += controller
        if (focus) controller.windowFocusChanged(true)
        return controller.get()
    }

    private val MainActivity.binding get() = field<ActivityMainBinding>(this, "mBinding")
    private val PlayerView.player get() = Harness.player(this)

    private fun shown(activity: MainActivity): PlayerView = activity.binding.playerView.also { view ->
        waitUntil(what = "player view") { view.visibility == View.VISIBLE }
    }

    /** Plays the compositor and waits until the pipeline has prepared the player. */
    private fun prepared(view: PlayerView): SimpleExoPlayer {
        Harness.composite(view)
        waitUntil(what = "prepared player") { Harness.prepared(view) }
        // After prepared returns true, the view holds a player, so the !! does not fail.
        return view.player!!
    }

    /** Delivers a renderer error to the player's listeners as ExoPlayer does. */
    private fun fail(player: SimpleExoPlayer, code: Int) {
        // A renderer-type ExoPlaybackException carrying code. FORMAT_HANDLED marks the format as
        // supported, so only the error code tells the app what failed.
        val error = ExoPlaybackException.createForRenderer(
            IllegalStateException("decoder"), "MediaCodecVideoRenderer", 0, null, C.FORMAT_HANDLED, false, code
        )
        // SimpleExoPlayer keeps an inner player in its field named player. Sending
        // EVENT_PLAYER_ERROR on that player's listener set reaches the app's listener without a
        // real decoder failing.
        field<ListenerSet<Player.Listener>>(field<Any>(player, "player"), "listeners")
            .sendEvent(Player.EVENT_PLAYER_ERROR) { it.onPlayerError(error) }
    }

    /**
     * generateSequence stops at the first null, so this returns every queued start intent in order
     * and leaves the queue empty.
     */
    private fun drainStarted(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun sharedLinkIsResolvedAndThreeKeyFramesTaken() {
        val clip = TestMedia.mono()
        val activity = open("watch $clip please")
        val info = field<VideoInfo>(shown(activity), "mVideoInfo")
        assertEquals(clip, info.url)
        assertEquals(clip, info.webpageUrl)
        // Three frames, numbered 0 to 2, are written under the app's data dir. Each decodes at the
        // clip's full 320 px width.
        for (i in 0..2) {
            val frame = File(activity.application.dataDir, "temp/I-frame-$i.jpeg")
            assertTrue(frame.isFile)
            assertEquals(320, BitmapFactory.decodeFile(frame.path).width)
        }
    }

    @Test
    fun feedbackMailsUrlAndTypeOrToastsWithoutMailApp() {
        val clip = TestMedia.mono()
        val activity = open(clip)
        val feedback = shown(activity).findViewById<View>(R.id.feedback_iv)
        // Clears the DummyActivity start made by the share, so only the feedback click's intents
        // are counted.
        drainStarted(activity)
        // With checking on, startActivity throws when nothing resolves the intent. That is what
        // makes the first click fall back to a toast.
        shadowOf(activity.application).checkActivities(true)
        feedback.performClick()
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast())
        assertTrue(drainStarted(activity).isEmpty())

        // Registers a SENDTO mailto handler, so the second click resolves and starts the mail
        // intent.
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }
        // Resets toasts, so the final assertNull proves the second click showed none.
        ShadowToast.reset()
        feedback.performClick()
        val mail = drainStarted(activity).single()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf(activity.getString(R.string.feedback_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(activity.getString(R.string.feedback_subject, clip), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body carries the video type's name, here "MONO" for the mono clip.
        assertEquals(activity.getString(R.string.feedback_text, "MONO"), mail.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun backReturnsToYouTubeOnlyForYoutuBeLinksWhenItIsInstalled() {
        val youTube = "com.google.android.youtube"
        // gone.mp4 is never written, so the server answers 404 and the screen shows the error.
        val gone = TestMedia.mono().replace("mono.mp4", "gone.mp4")
        fun systemBack(text: String): List<Intent> {
            val activity = open(text)
            waitUntil(what = "error text") { activity.binding.errorText.visibility == View.VISIBLE }
            drainStarted(activity)
            // Back is sent as a down/up key pair through dispatchKeyEvent, as a device would send
            // it. Either way the activity must finish.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertTrue(activity.isFinishing)
            return drainStarted(activity)
        }
        // YouTube is not installed yet, so even a share mentioning youtu.be opens nothing.
        assertEquals(listOf<Intent>(), systemBack("$gone shared from youtu.be"))

        val launcher = ComponentName(youTube, "$youTube.Launcher")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // YouTube is installed now, but a share without youtu.be still opens nothing.
        assertEquals(listOf<Intent>(), systemBack(gone))

        // youtu.be appears in the shared text, not in the link, which is the local clip.
        val activity = open("${TestMedia.mono()} shared from youtu.be")
        val back = shown(activity).findViewById<View>(R.id.back_button)
        drainStarted(activity)
        back.performClick()
        val opened = drainStarted(activity).single()
        // The intent targets the registered launcher component, with ACTION_VIEW and the default
        // category.
        assertEquals(launcher, opened.component)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.hasCategory(Intent.CATEGORY_DEFAULT))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingPausesIn2DAndFocusReturnsTo3DWithControlsAndDepthViewRedraws() {
        val frames = AtomicInteger()
        // Installed before the activity opens. Each call to update bumps the counter used to
        // detect redraws.
        TransformHolder.instance = object : TransformHolder() {
            override fun update(surfaceTextureMatrix: FloatArray) {
                frames.incrementAndGet()
                super.update(surfaceTextureMatrix)
            }
        }
        val view = shown(open(TestMedia.mono(), focus = true))
        val player = prepared(view)
        val controller = controllers.single()
        // Waits until the player is ready and the display has switched to 3D.
        waitPlaying(what = "3D while playing") { player.playbackState == Player.STATE_READY && display.backlightMode == BacklightMode.MODE_3D }
        assertTrue(player.playWhenReady)
        val depthView = field<QuadView>(view, "mQuadView").depthView
        fun settledFrames(): Int {
            waitUntil(what = "idle GL thread") {
                // A baseline is taken only when the GL thread waits with no render requested, so a
                // frame still in flight cannot count as the redraw that follows.
                field<Thread>(depthView, "mGLThread").state == Thread.State.WAITING && !field<Boolean>(depthView, "mRenderRequested")
            }
            return frames.get()
        }

        var drawn = settledFrames()
        // Losing focus and pausing stops playback and switches the backlight to 2D.
        controller.windowFocusChanged(false).pause()
        assertFalse(player.playWhenReady)
        assertEquals(BacklightMode.MODE_2D, display.backlightMode)
        // Waits up to 20 s for at least one new frame after the switch.
        waitUntil(20, "redraw in 2D") { frames.get() > drawn }

        drawn = settledFrames()
        // Resume comes before focus, mirroring the order the two were lost.
        controller.resume().windowFocusChanged(true)
        assertEquals(BacklightMode.MODE_3D, display.backlightMode)
        // Returning shows the controls and the top bar.
        assertTrue(field<StyledPlayerControlView>(view, "mPlayerControlView").isVisible)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.top_bar_group).visibility)
        waitUntil(20, "redraw in 3D") { frames.get() > drawn }
    }

    @Test
    fun decodingError4003ReloadsOnceThenShowsErrorIn2D() {
        val activity = open(TestMedia.mono(), focus = true)
        val view = shown(activity)
        val first = prepared(view)
        // The first decoding failure swaps in a new player and keeps the view visible.
        fail(first, PlaybackException.ERROR_CODE_DECODING_FAILED)
        val second = view.player
        assertNotNull(second)
        assertNotSame(first, second)
        assertEquals(View.VISIBLE, view.visibility)

        // The pipeline prepares the replacement, and it is the player the view holds.
        assertEquals(second, prepared(view))
        waitPlaying(what = "3D while playing") { display.backlightMode == BacklightMode.MODE_3D }
        // A second decoding failure on the replacement drops the player, shows the error, hides
        // the view and returns to 2D.
        fail(second!!, PlaybackException.ERROR_CODE_DECODING_FAILED)
        assertNull(view.player)
        assertEquals(View.VISIBLE, activity.binding.errorText.visibility)
        assertEquals(View.GONE, view.visibility)
        assertEquals(BacklightMode.MODE_2D, display.backlightMode)
    }

    @Test
    fun unplayableVideoShowsErrorIn2DWithoutReload() {
        // Records every mode the display reports while the listener is registered.
        val modes = java.util.Collections.synchronizedList(mutableListOf<BacklightMode>())
        val listener = object : BacklightEventListener {
            override fun onBacklightModeChanged(backlightMode: BacklightMode) {
                modes += backlightMode
            }

            override fun onBacklightDisableReasonChanged(reasons: MutableSet<BacklightDisableReason>?) {}
        }
        display.registerBacklightEventListener(listener)
        try {
            val activity = open(TestMedia.broken(), focus = true)
            val view = shown(activity)
            val player = view.player
            Harness.composite(view)
            // Ends on either the error text or a change of player. The asserts then require the
            // error path, with no replacement.
            waitPlaying(what = "error") { activity.binding.errorText.visibility == View.VISIBLE || view.player !== player }
            assertNull(view.player)
            assertEquals(View.GONE, view.visibility)
            // The mode list is printed on failure. The display must have entered 3D at some point
            // before settling on 2D.
            assertTrue(modes.toString(), BacklightMode.MODE_3D in modes)
            assertEquals(BacklightMode.MODE_2D, display.backlightMode)
        } finally {
            // Deregistered in finally, so a failing assert does not leave the listener on the
            // shared display manager.
            display.deregisterBacklightEventListener(listener)
        }
    }

    @Test
    fun throttledConfigPlaysFrom360pListOnly() {
        val clip = TestMedia.mono()
        // Each round tags every format url with its name, for example clip?throttled=18. The two
        // runs' requests stay apart in the shared TestMedia.requests list.
        fun formatAsked(round: String): String {
            val info = ObjectMapper().readValue(
                """{"url":"$clip?$round=url","webpage_url":"$clip","formats":[""" +
                    listOf("18", "22", "136", "137").joinToString(",") { """{"format_id":"$it","url":"$clip?$round=$it"}""" } +
                    "]}",
                VideoInfo::class.java
            )
            // A fresh activity with no share, given the info directly as STEREO_HALF.
            val view = open().binding.playerView
            view.setVideoInfo(info, VideoType.STEREO_HALF)
            Harness.composite(view)
            // Matches digits after the round name, so the top-level ?round=url request never
            // counts.
            val asked = Regex("$round=(\\d+)")
            waitPlaying(what = "video request") { TestMedia.requests.toList().any { asked.containsMatchIn(it) } }
            // single() fails if more than one format id was requested in the round.
            return TestMedia.requests.toList().mapNotNull { asked.find(it)?.groupValues?.get(1) }.distinct().single()
        }
        val config = File.createTempFile("remote", ".properties").apply {
            writeText("throttle_youtube=true\n")
            deleteOnExit()
        }
        System.setProperty("leiatube.remoteConfig", config.path)
        assertEquals("18", formatAsked("throttled"))
        System.clearProperty("leiatube.remoteConfig")
        // With the property cleared, the same four formats lead to a request for 137 instead of
        // 18.
        assertEquals("137", formatAsked("plain"))
    }
}
