/*
 * Drives MainActivity under Robolectric from a launcher intent or from shared text, and checks
 * which screen group shows, which video type and renderer field the player view picks, the
 * analytics lines logged under the AnalyticsUtil tag, how taps show the controls, and the reload
 * after a new type is chosen. The screen, view, ui and player getters re-read through controller
 * on every access. Each test must therefore assign controller, mostly through share, before
 * tearDown uses it. The getters then see whatever player or binding is current at that moment.
 */
package com.selvaria.leiatube

import android.content.Intent
import android.os.Looper
import android.view.View
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.exoplayer2.Player
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.Harness.waitPlaying
import com.selvaria.leiatube.Harness.waitUntil
import com.selvaria.leiatube.databinding.ActivityMainBinding
import com.selvaria.leiatube.databinding.PlayerViewBinding
import com.selvaria.leiatube.databinding.ViewholderViewTypeBinding
import com.yausername.youtubedl_android.mapper.VideoInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * lateinit, so tearDown throws if a test never assigns it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val screen get() = field<ActivityMainBinding>(controller.get(), "mBinding")
    private val view get() = screen.playerView
    private val ui get() = field<PlayerViewBinding>(view, "mBinding")
    /**
     * Nullable until the pipeline creates a player. untilReady reads it with ?. and tests use !!
     * only after waiting.
     */
    private val player get() = Harness.player(view)

    @After
    fun tearDown() {
        // The activity is destroyed before the player view's onDestroy. view still resolves
        // because controller keeps the destroyed activity.
        controller.pause().stop().destroy()
        view.onDestroy()
    }

    /** Shares [text] into a focused MainActivity. */
    private fun share(text: String) {
        controller = Harness.share(text)
        // Focus is sent only after the share has been set up and DummyActivity started.
        controller.windowFocusChanged(true)
    }

    /** Waits for the player view, plays the compositor and waits until the player is ready. */
    private fun untilReady() {
        // composite needs the view already visible. Ready needs both STATE_READY and the buffering
        // icon hidden, because the icon is updated separately from the player state.
        waitUntil(what = "player view") { view.visibility == View.VISIBLE }
        Harness.composite(view)
        waitPlaying(what = "ready") { player?.playbackState == Player.STATE_READY && ui.bufferingIcon.visibility == View.GONE }
    }

    /**
     * Matches the event name plus a space, so "video_info" does not also pick up any longer name
     * sharing that prefix. A message reads like "video_info com.selvaria.leiatube {url=…,
     * video_type=MONO}".
     */
    private fun events(name: String) = ShadowLog.getLogsForTag("AnalyticsUtil").map { it.msg }.filter { it.startsWith("$name ") }

    private fun tap() {
        ui.quadHolder.performClick()
        // Runs main-looper work posted within a second of the click, so show and hide updates land
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun launcherShowsInstructionsAndVersion() {
        controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()
        assertEquals(View.VISIBLE, screen.instructionsGroup.visibility)
        assertEquals(View.GONE, screen.loadingGroup.visibility)
        assertEquals(View.GONE, screen.errorText.visibility)
        assertEquals(View.GONE, screen.playerView.visibility)
        assertEquals("Beta version 0.2.11", screen.versionTv.text.toString())
        // The launcher path starts no activity, while a share starts DummyActivity.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    /** Shares [url] with words around it and checks it plays as [type] through the renderer field [pipeline]. */
    private fun sharedLinkPlays(url: String, type: VideoType, pipeline: String, other: String) {
        // Surrounding words check that the link is pulled out of the text. Both the logged url and
        // the media item uri must equal url alone.
        share("look at this $url now")
        assertEquals(View.VISIBLE, screen.loadingGroup.visibility)
        assertEquals(View.GONE, screen.instructionsGroup.visibility)
        assertEquals(DummyActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        waitUntil(what = "player view") { view.visibility == View.VISIBLE }
        // The type is already fixed once the view shows, before the compositor runs.
        assertEquals(type, field(view, "mCurrentVideoType"))
        assertEquals(listOf("video_info com.selvaria.leiatube {url=$url, video_type=$type}"), events("video_info"))
        Harness.composite(view)
        waitUntil(what = "prepared player") { Harness.prepared(view) }
        // Each type fills exactly one of the two renderer fields and leaves the other null.
        assertNotNull(field(view, pipeline))
        assertNull(field(view, other))
        assertEquals(url, player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun sharedLinkPlaysThrough3DPipeline() =
        sharedLinkPlays(TestMedia.mono(), VideoType.MONO, "mMonoVideoSurfaceRenderer", "mSbsVideoSurfaceRenderer")

    @Test
    fun sharedSideBySideLinkPlaysThroughStereoPipeline() =
        sharedLinkPlays(TestMedia.sideBySide(), VideoType.STEREO_HALF, "mSbsVideoSurfaceRenderer", "mMonoVideoSurfaceRenderer")

    @Test
    fun textWithoutLinkOrFailingLinkShowsError() {
        // The two inputs are text with no link and a link the test server answers with 404. In
        // both, video_error logs the whole shared text as url, not just the link.
        for ((i, text) in listOf("nothing to watch here", "look ${TestMedia.url("missing.mp4")}").withIndex()) {
            // tearDown only destroys the last controller, so the first activity is destroyed here.
            // Clearing the log keeps the first pass's event out of the second check.
            if (i > 0) controller.pause().stop().destroy().also { ShadowLog.clear() }
            share(text)
            waitUntil(what = "error for $text") { screen.errorText.visibility == View.VISIBLE }
            assertEquals(View.GONE, screen.loadingGroup.visibility)
            assertEquals(View.GONE, view.visibility)
            assertEquals(listOf("video_error com.selvaria.leiatube {url=$text}"), events("video_error"))
        }
    }

    @Test
    fun secondShareReplacesPlayback() {
        share("look ${TestMedia.mono()}")
        untilReady()
        val first = player!!
        // newIntent delivers the second share to the running activity rather than starting a new
        // one.
        controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "and ${TestMedia.sideBySide()}")
        )
        waitUntil(what = "second video") { view.visibility == View.VISIBLE }
        // The first player is left idle once the second share arrives.
        assertEquals(Player.STATE_IDLE, first.playbackState)
        assertEquals(TestMedia.sideBySide(), field<VideoInfo>(view, "mVideoInfo").url)
        assertEquals(VideoType.STEREO_HALF, field(view, "mCurrentVideoType"))
        Harness.composite(view)
        waitUntil(what = "second player") { Harness.prepared(view) }
        // The second video gets a fresh player instance.
        assertNotSame(first, player)
    }

    @Test
    fun tapTogglesControlsExceptWhileBufferingAndShowsThemAtTheEnd() {
        share("look ${TestMedia.mono()}")
        waitUntil(what = "player view") { view.visibility == View.VISIBLE }
        val controls = ui.playerControlView
        assertEquals(View.VISIBLE, ui.bufferingIcon.visibility)
        // Two taps while buffering, so a later tap cannot show the controls either.
        repeat(2) {
            tap()
            assertFalse(controls.isVisible)
            assertEquals(View.GONE, ui.topBarGroup.visibility)
        }
        untilReady()
        // A non-live clip routes taps to the regular control view.
        assertSame(controls, field(view, "mPlayerControlView"))
        tap()
        assertTrue(controls.isVisible)
        assertEquals(View.VISIBLE, ui.topBarGroup.visibility)
        tap()
        assertFalse(controls.isVisible)
        assertEquals(View.GONE, ui.topBarGroup.visibility)
        // Reaching the end of the 4 s clip shows the controls again, even though the last tap hid
        // them.
        waitPlaying(what = "end") { player!!.playbackState == Player.STATE_ENDED }
        assertTrue(controls.isVisible)
        assertEquals(View.VISIBLE, ui.topBarGroup.visibility)
    }

    @Test
    fun liveStreamUsesLiveControls() {
        share(TestMedia.live())
        untilReady()
        assertTrue(player!!.isCurrentWindowLive)
        // A live window switches mPlayerControlView to the live control view, and the regular one
        // stays hidden.
        assertSame(ui.playerControlViewLive, field(view, "mPlayerControlView"))
        tap()
        assertTrue(ui.playerControlViewLive.isVisible)
        assertFalse(ui.playerControlView.isVisible)
    }

    /** Opens the type list from [label]; returns its rows and the ticked ones. */
    private fun typeList(label: View): Pair<List<ViewholderViewTypeBinding>, List<Int>> {
        label.performClick()
        assertEquals(View.VISIBLE, ui.viewTypeLv.visibility)
        val list = ui.viewTypeLv.adapter as ListAdapter
        // The list always has 7 rows, and row 1 is not enabled.
        assertEquals(7, list.count)
        assertFalse(list.isEnabled(1))
        // Each row is built with no recycled view and bound to read its tick image.
        val rows = (0 until 7).map { ViewholderViewTypeBinding.bind(list.getView(it, null, ui.viewTypeLv)) }
        // Ticked rows are the indices whose tick image is visible, for example [0] while MONO
        // plays.
        return rows to rows.indices.filter { rows[it].tickIv.visibility == View.VISIBLE }
    }

    @Test
    fun choosingAnotherTypeReloadsAtSamePosition() {
        share("look ${TestMedia.mono()}")
        untilReady()
        // At least one second in, so a reload that restarted from zero fails the position check
        // below.
        waitPlaying(what = "a second of playback") { player!!.currentPosition >= 1000 }
        val (rows, ticked) = typeList(ui.videoTypeTv)
        assertEquals(listOf(0), ticked)
        assertFalse(rows[1].root.hasOnClickListeners())
        val position = player!!.currentPosition
        // Row 2 maps to STEREO_HALF. The list closes, the gain layout shows, and the selection
        // event logs the original url with the new type.
        rows[2].root.performClick()
        assertEquals(View.GONE, ui.viewTypeLv.visibility)
        assertEquals(View.VISIBLE, ui.gainLayout.visibility)
        assertEquals(VideoType.STEREO_HALF, field(view, "mCurrentVideoType"))
        assertEquals(
            listOf("video_type_selection com.selvaria.leiatube {url=${TestMedia.mono()}, video_type=STEREO_HALF}"),
            events("video_type_selection")
        )
        // The change reloads playback. Waiting for ready again lets the check confirm the
        // side-by-side renderer replaced the mono one.
        untilReady()
        assertNotNull(field(view, "mSbsVideoSurfaceRenderer"))
        assertNull(field(view, "mMonoVideoSurfaceRenderer"))
        // On failure the message shows both positions.
        assertTrue("${player!!.currentPosition} < $position", player!!.currentPosition >= position)
        // Reopened from the other label, the list now ticks only row 2.
        assertEquals(listOf(2), typeList(ui.videoType).second)
    }

    /**
     * Key frames at a quarter, half and three quarters ("00:01:00" to "00:03:00") vote; a 3D frame at least twice
     * as wide as high is full side by side.
     */
    @Test
    fun keyFramesVoteForTheType() {
        // Only the page URL is shared. The type comes from the key frames and is settled by the
        // time the player view shows.
        share(TestMedia.monoThenFullSbsPage())
        waitUntil(what = "player view") { view.visibility == View.VISIBLE }
        assertEquals(VideoType.STEREO_FULL, field(view, "mCurrentVideoType"))
    }

    /**
     * A VR video's key frames go through the layout network (the runtime stand-in's half-similarity rule): a
     * top-bottom frame is stereo 360, and any layout other than 360 counts as 180.
     */
    @Test
    fun vrKeyFramesAreToldByTheLayoutNetwork() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // getVideoType is private, so it is fetched by reflection and made accessible.
        // Boolean::class.java is the primitive boolean type, matching a Kotlin Boolean parameter.
        val getVideoType = MainActivity::class.java.getDeclaredMethod(
            "getVideoType", VideoInfo::class.java, Boolean::class.java
        ).apply { isAccessible = true }
        // Jackson builds a minimal VideoInfo holding the url and one mp4 format at the same
        // address. true is passed as the second argument.
        fun typeOf(url: String) = getVideoType.invoke(controller.get(), ObjectMapper().readValue(
            """{"url":"$url","formats":[{"format_id":"mp4","url":"$url"}]}""", VideoInfo::class.java
        ), true)
        assertEquals(VideoType.STEREO_VR, typeOf(TestMedia.topBottom()))
        assertEquals(VideoType._180_VR, typeOf(TestMedia.pattern()))
    }
}
