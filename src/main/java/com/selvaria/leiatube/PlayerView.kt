/*
 * Plays the video described by a VideoInfo through ExoPlayer. It picks stream URLs by format ID,
 * builds a media source and routes decoded frames through a mono, side-by-side or VR renderer into
 * a QuadView, switching the display backlight between 2D and 3D modes. setVideoInfo is the entry
 * point: it saves the playback position, tears down the previous pipeline with onDestroy, then
 * prepareMediaSource picks URLs and createMediaPipeline builds the player and a fresh QuadView.
 * Surfaces become ready through a chain of callbacks posted back to the main looper, ending in
 * onSurfaceReady, which attaches the player to a texture and prepares it. Gain, convergence and
 * mCurrentVideoType are shared state read by the slider, the renderer callbacks and the player
 * listener; the host calls onResume, onPause and onDestroy to manage sensors, backlight and
 * release.
 */
package com.selvaria.leiatube

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selvaria.leiatube.VideoType.*
import com.selvaria.leiatube.databinding.PlayerViewBinding
import com.welterex.androidsdk.core.QuadView
import com.welterex.androidsdk.core.ScaleType
import com.welterex.androidsdk.display.LeiaDisplayManager
import com.welterex.androidsdk.display.LeiaSDK
import com.welterex.androidsdk.video.mono.MappingMode
import com.welterex.androidsdk.video.mono.MonoVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.RenderMode
import com.welterex.androidsdk.video.sbs.SbsVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.TextureShape
import com.welterex.vrplayer.Stereo3DType
import com.welterex.vrplayer.VrPlayer
import com.yausername.youtubedl_android.mapper.VideoInfo
import kotlin.math.sqrt

/**
 * Inflates its layout in init, so it can be declared in XML; several methods cast the context to
 * Activity, so it must be hosted in one.
 */
class PlayerView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * May be null; every backlight request goes through ?. and is then skipped.
     */
    private val displayManager: LeiaDisplayManager? = LeiaSDK.getDisplayManager(context)
    private var player: SimpleExoPlayer? = null

    /**
     * Audio format IDs in order of preference; getAudioUrl returns the first match whose URL is
     * not a manifest URL.
     */
    private val youtubeAudioFormatIDArray = arrayOf("140", "141", "249", "250")

    /**
     * Reference view size; its pixel count, 1280 × 800 = 1,024,000, is the area onVideoSizeChanged
     * keeps for flat types, and VR types use half of each side.
     */
    private val LUMEPAD_VIEW_WIDTH = 1280
    private val LUMEPAD_VIEW_HEIGHT = 800
    private val LUMEPAD_VIEW_PIXEL_COUNT = LUMEPAD_VIEW_WIDTH * LUMEPAD_VIEW_HEIGHT
    /**
     * Scales the mono UI gain: with the slider at 0.5 the UI shows 1.00 and the renderer gets 0.4
     * × 1.0 = 0.4.
     */
    private val DEFAULT_GAIN_MONO = 0.4f
    /**
     * Slider position as a fraction, progress / 100; the gain helpers turn it into mono or stereo
     * gain.
     */
    private var mGainMultiplier = 0.5f
    /**
     * Weight of each new convergence sample in the low-pass filter: each step moves a tenth of the
     * way to the target.
     */
    private val LOW_PASS_GAIN_FACTOR = 0.1f
    /**
     * Filtered convergence, reset to 0 by setVideoInfo and capped at 0.1 in the convergence
     * callback.
     */
    private var mConvergence = 0f
    private var mLowPassGain = 1f

    /**
     * Replaced by the live control view once the player reports a live window, so later show and
     * hide calls act on whichever view was last bound to the player.
     */
    private lateinit var mPlayerControlView: StyledPlayerControlView
    /**
     * Holds the QuadView from the latest createMediaPipeline; getNewQuadView removes the previous
     * one from quadHolder.
     */
    private var mQuadView: QuadView? = null
    /**
     * One of the two renderers is created per pipeline, chosen by mCurrentVideoType in
     * onQuadViewSurfaceReady; onDestroy releases and nulls both.
     */
    private var mSbsVideoSurfaceRenderer: SbsVideoSurfaceRenderer? = null
    private var mMonoVideoSurfaceRenderer: MonoVideoSurfaceRenderer? = null
    /**
     * Selects the URL list, the renderer, the gain formula and the stereo mode; setVideoInfo sets
     * it before the pipeline is built.
     */
    private var mCurrentVideoType: VideoType = STEREO_HALF
    private var sensorTracker: SensorTracker? = null
    private val TAG = "PlayerView"

    private var vrPlayer: VrPlayer? = null
    private var mBinding: PlayerViewBinding

    /**
     * Host hooks: feedBackClick gets the current VideoInfo from the feedback icon, and
     * showErrorDialog is called when a URL is empty or playback fails for good.
     */
    interface PlayerViewCallback {
        fun feedBackClick(videoInfo: VideoInfo?)
        fun showErrorDialog()
    }

    private var mVideoInfo: VideoInfo? = null
    /**
     * Position in ms to restore after a rebuild; -1 means none pending, and onSurfaceReady seeks
     * to it on a ready state and then clears it.
     */
    private var mVideoTime: Long = -1L

    companion object {
        /**
         * Video format IDs per quality, tried in array order against the VideoInfo formats.
         */
        private val youtube360pFormatIDArray = arrayOf("18", "696", "396", "332", "243", "134")
        private val youtube720pFormatIDArray =
            arrayOf("302", "298", "247", "136", "397", "244", "135")
        /**
         * Its own IDs come first and the whole 720p list after, so 1080p candidates are tried
         * before 720p ones.
         */
        private val youtube1080pFormatIDArray =
            arrayOf("303", "299", "248", "137") + youtube720pFormatIDArray

        /**
         * This format IDs will be used to play Video only. Audio will be handled separately.
         */
        val youtubeVRFormatIDArray = arrayOf("399", "398", "397", "396", "395", "394")
        /**
         * Tried for _180_VR; the list above serves VR and STEREO_VR.
         */
        val youtube180VRFormatIDArray = arrayOf("313", "315", "308", "303")
    }

    init {
        // Inflating with attachToParent true adds the layout as children at once, so the bindings
        // used by initializeListeners already exist.
        mBinding = PlayerViewBinding.inflate(LayoutInflater.from(context), this, true)
        mPlayerControlView = mBinding.playerControlView
        initializeListeners()
    }

    /**
     * Decoding-error retries used in the current pipeline, 0 or 1; onDestroy resets it to 0.
     */
    private var repeatCount = 0
    private fun initializeListeners() {
        // Tapping the video toggles controls and top bar together; while the buffering icon shows,
        // a tap can hide them but not bring them back.
        mBinding.quadHolder.setOnClickListener {
            if (mPlayerControlView.isVisible) {
                mPlayerControlView.hide()
                mBinding.topBarGroup.visibility = View.GONE
            } else {
                if (mBinding.bufferingIcon.visibility == View.GONE) {
                    mPlayerControlView.show()
                    mBinding.topBarGroup.visibility = View.VISIBLE
                }
            }
        }

        // The cast requires the hosting context to be a MainActivity.
        mBinding.backButton.setOnClickListener {
            (context as MainActivity).onBackPressed()
        }

        // The label and the type view open the same picker.
        mBinding.videoTypeTv.setOnClickListener {
            openVideoTypeDialog()
        }

        mBinding.videoType.setOnClickListener {
            openVideoTypeDialog()
        }

        // An empty listener still makes the bar clickable, so taps on it are consumed by the bar
        // instead of reaching views behind it.
        mBinding.topBarView.setOnClickListener {}

        // The dummy backdrop behind the type list closes the list on an outside tap and restores
        // the gain panel, just as a pick does.
        mBinding.listViewDummy.setOnClickListener {
            mBinding.listViewDummy.visibility = View.GONE
            mBinding.viewTypeLv.visibility = View.GONE
            mBinding.gainLayout.visibility = View.VISIBLE
        }

        // Empty listener, as for the top bar, so taps on the gain panel are consumed.
        mBinding.gainLayout.setOnClickListener {

        }

        mBinding.gainMultiplierSlider.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Progress 50 becomes 0.5; updateGain then pushes the matching mono or stereo
                // value and redraws.
                mGainMultiplier = progress / 100f
                updateGain()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // While dragging, the top bar and controls are hidden so the picture can be judged.
                mBinding.topBarGroup.visibility = View.GONE
                mPlayerControlView.hide()
            }

            // Controls stay hidden after release too; a tap on the video brings them back.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mBinding.topBarGroup.visibility = View.GONE
                mPlayerControlView.hide()
            }

        })

        mBinding.feedbackIv.setOnClickListener {
            mPlayerViewCallback?.feedBackClick(mVideoInfo)
        }
    }

    /**
     * Piecewise map from slider fraction to displayed mono gain, continuous at 0.5: 0.0→0.5,
     * 0.5→1.0, 0.75→1.5, 1.0→2.0.
     */
    private fun getMonoUIGainFromSlider(): Float {
        return if (mGainMultiplier <= 0.5f)
            0.5f + mGainMultiplier
        else
            2 * mGainMultiplier
    }

    /**
     * Value sent to the mono renderer, 0.4 × UI gain; slider 0.75 gives 0.4 × 1.5 = 0.6.
     */
    private fun getMonoGainFromSlider(): Float {
        return DEFAULT_GAIN_MONO * getMonoUIGainFromSlider()
    }

    /**
     * Linear map 0.0→0.5, 0.5→0.75, 1.0→1.0; for stereo the UI shows the same number the renderer
     * gets.
     */
    private fun getStereoGainFromSlider(): Float {
        return 0.5f + 0.5f*mGainMultiplier
    }
    private fun getStereoUIGainFromSlider(): Float {
        return getStereoGainFromSlider()
    }

    /**
     * Routes the gain to the renderer matching the type; before that renderer exists the ?. calls
     * do nothing, but the label still updates.
     */
    private fun updateGain() {
        when (mCurrentVideoType) {
            MONO, VR -> {
                mMonoVideoSurfaceRenderer?.setGainMultiplier(getMonoGainFromSlider())
                mMonoVideoSurfaceRenderer?.requestRender()
                Log.d(TAG, "mono gain: " + getMonoGainFromSlider())
                mBinding.gainTextView.text = String.format("%.2f", getMonoUIGainFromSlider())
            }
            else -> {
                mSbsVideoSurfaceRenderer?.setGain(getStereoGainFromSlider())
                mSbsVideoSurfaceRenderer?.requestRender()
                Log.d(TAG, "stereo gain: " + getStereoGainFromSlider())
                mBinding.gainTextView.text = String.format("%.2f", getStereoUIGainFromSlider())
            }
        }
    }

    /**
     * The picker rows are offset from VideoType ordinals: ordinal 0 is row 0 and every later
     * ordinal n is row n + 1, so ordinal 2 highlights row 3.
     */
    private fun openVideoTypeDialog() {
        val initialPosition =
            if (mCurrentVideoType.ordinal == 0) mCurrentVideoType.ordinal else mCurrentVideoType.ordinal + 1
        val videoTypeList = resources.getStringArray(R.array.video_types_list).toList()
        val listAdapter = ListAdapter(
            context = context,
            selectedItemPosition = initialPosition,
            items = videoTypeList
        ) { position ->
            val videoTypePosition = if (position > 1) position - 1 else position
            // Rows above 1 map back by subtracting one, so row 3 gives ordinal 2; picking the
            // current type only closes the list, without a rebuild.
            if (mCurrentVideoType.ordinal != videoTypePosition) {
                AnalyticsUtil.logEvent(
                    mBinding.root.context,
                    "video_type_selection",
                    mapOf(
                        "url" to mVideoInfo?.webpageUrl,
                        "video_type" to VideoType.values()[videoTypePosition].name
                    )
                )
                // Rebuilds the whole pipeline for the new type; setVideoInfo carries the current
                // position across.
                setVideoInfo(mVideoInfo, VideoType.values()[videoTypePosition])
            }
            mBinding.listViewDummy.visibility = View.GONE
            mBinding.viewTypeLv.visibility = View.GONE
            mBinding.gainLayout.visibility = View.VISIBLE
        }
        // Shows the list with its backdrop and hides the gain panel until a row or the backdrop is
        // tapped.
        mBinding.viewTypeLv.adapter = listAdapter
        mBinding.listViewDummy.visibility = View.VISIBLE
        mBinding.viewTypeLv.visibility = View.VISIBLE
        mBinding.gainLayout.visibility = View.GONE
    }

    /**
     * Entry point for playing a video or switching type; passing only a type reuses the current
     * VideoInfo. The order matters: the position is read before onDestroy releases the player, and
     * mCurrentVideoType is set before prepareMediaSource, which picks URLs and later the renderer
     * by it.
     */
    fun setVideoInfo(videoInfo: VideoInfo? = mVideoInfo, videoType: VideoType) {
        hideSystemUI()
        resetValues()
        // The gain panel is made transparent for _180_VR and STEREO_VR, which render in
        // RenderMode.STEREO.
        if (videoType == _180_VR || videoType == STEREO_VR)
            mBinding.gainLayout.alpha = 0f
        else
            mBinding.gainLayout.alpha = 1f
        player?.let {
            mVideoTime = it.currentPosition
        }
        onDestroy()
        // The label indexes R.array.video_types directly by ordinal, unlike the picker's shifted
        // list.
        mBinding.videoType.text = resources.getStringArray(R.array.video_types).toList()[videoType.ordinal]
        visibility = View.VISIBLE
        mVideoInfo = videoInfo
        mCurrentVideoType = videoType
        prepareMediaSource()
    }

    /**
     * The gain set here is overwritten by setInitialGain once a surface is ready; convergence
     * restarts its filter from 0.
     */
    private fun resetValues() {
        mGainMultiplier = 0.5f
        mConvergence = 0.0f
        mLowPassGain = 1f
    }

    /**
     * Clearing quadHolder first leaves only the new QuadView in it.
     */
    private fun getNewQuadView(context: Context): QuadView {
        mBinding.quadHolder.removeAllViews()
        return QuadView(context).apply {
            scaleType = ScaleType.FIT_CENTER
            layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            mBinding.quadHolder.addView(this)
        }
    }

    fun setPlayerViewCallback(playerViewCallback: PlayerViewCallback) {
        mPlayerViewCallback = playerViewCallback
    }

    private var mPlayerViewCallback: PlayerViewCallback? = null

    /**
     * When either URL is empty, the backlight goes back to 2D, the failure is logged and reported,
     * and no player is built.
     */
    private fun prepareMediaSource() {
        val videoUrl = getVideoUrl()
        val audioUrl = getAudioUrl()
        if (videoUrl.isNotEmpty() && audioUrl.isNotEmpty()) {
            createMediaPipeline(createFileMediaSource(videoUrl, audioUrl))
        } else {
            displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D)
            Log.w(TAG, "prepareMediaSource: videoUrl or audioUrl is empty")
            AnalyticsUtil.logEvent(
                mBinding.root.context,
                "video_error",
                mapOf("url" to mVideoInfo?.webpageUrl)
            )
            mPlayerViewCallback?.showErrorDialog()
        }
    }

    /**
     * Search order: preferred audio IDs with non-manifest URLs, then any format whose note is
     * DASH_AUDIO, then the VideoInfo's own URL. mVideoInfo must be non-null or the !! throws.
     */
    private fun getAudioUrl(): String {
        youtubeAudioFormatIDArray.forEach { formatID ->
            mVideoInfo!!.formats.forEach { format ->
                if (format.formatId == formatID) {
                    val url = format.url
                    // A manifest URL would make createFileMediaSource drop the merge, so these are
                    // passed over.
                    if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                }
            }
        }

        mVideoInfo!!.formats.forEach { format ->
            if (format.formatNote == Constants.DASH_AUDIO) return format.url
        }

        return mVideoInfo!!.url
    }

    /**
     * When the remote-config throttle flag is true, only the 360p list is tried, whatever the
     * type; otherwise the list depends on mCurrentVideoType. A type with no match, or with no
     * branch, falls back to the VideoInfo's own URL.
     */
    private fun getVideoUrl(): String {
        if (FirebaseRemoteConfig.getInstance().getBoolean(Constants.REMOTE_CONFIG_YOUTUBE_THROTTLE)) {
            youtube360pFormatIDArray.forEach { formatID ->
                mVideoInfo!!.formats.forEach { format ->
                    if (format.formatId == formatID) {
                        val url = format.url
                        if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                    }
                }
            }
        } else {
            when (mCurrentVideoType) {
                MONO -> {
                    youtube720pFormatIDArray.forEach { formatID ->
                        mVideoInfo!!.formats.forEach { format ->
                            if (format.formatId == formatID) {
                                val url = format.url
                                if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                            }
                        }
                    }
                }

                VR, STEREO_VR -> {
                    youtubeVRFormatIDArray.forEach { formatID ->
                        mVideoInfo!!.formats.forEach { format ->
                            if (format.formatId == formatID) {
                                val url = format.url
                                if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                            }
                        }
                    }
                }

                STEREO_HALF, STEREO_FULL -> {
                    youtube1080pFormatIDArray.forEach { formatID ->
                        mVideoInfo!!.formats.forEach { format ->
                            if (format.formatId == formatID) {
                                val url = format.url
                                if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                            }
                        }
                    }
                }

                _180_VR -> {
                    youtube180VRFormatIDArray.forEach { formatID ->
                        mVideoInfo!!.formats.forEach { format ->
                            if (format.formatId == formatID) {
                                val url = format.url
                                if (!url.contains(Constants.YOUTUBE_MANIFEST_URL)) return url
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        return mVideoInfo!!.url
    }

    /**
     * Merges separate audio and video only when neither is a manifest URL and they differ; for
     * MONO the VideoInfo height must also differ from the expected height, 360 when throttled,
     * else 720. So MONO, unthrottled, with height 720 plays mVideoInfo.url alone, while
     * STEREO_HALF with distinct non-manifest URLs gets a merged source.
     */
    private fun createFileMediaSource(videoUrl: String, audioUrl: String): MediaSource {
        val height =
            if (FirebaseRemoteConfig.getInstance().getBoolean(Constants.REMOTE_CONFIG_YOUTUBE_THROTTLE)) 360 else 720
        return if (!videoUrl.contains(Constants.YOUTUBE_MANIFEST_URL) &&
            !audioUrl.contains(Constants.YOUTUBE_MANIFEST_URL) &&
            videoUrl != audioUrl &&
            (mCurrentVideoType != MONO || mVideoInfo?.height != height)
        ) {
            val audioSource = getMediaSource(audioUrl)
            val videoSource = getMediaSource(videoUrl)
            // MergingMediaSource plays both children together on one timeline, audio listed first.
            MergingMediaSource(audioSource, videoSource)
        } else
            getMediaSource(mVideoInfo!!.url)
    }

    /**
     * Chooses the source type by substring: an M3U8 URL gets HLS, a DASH URL gets DASH, anything
     * else loads progressively over HTTP. Each policy allows at least 5 retries of a failed load
     * before an error is reported.
     */
    private fun getMediaSource(url: String): MediaSource {
        val userAgent: String = Util.getUserAgent(context, BuildConfig.APPLICATION_ID)
        return if (url.contains(Constants.FORMAT_M3U8)) {
            HlsMediaSource.Factory(DefaultDataSourceFactory(context, userAgent))
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(5))
                .createMediaSource(MediaItem.fromUri(url))
        } else if (url.contains(Constants.FORMAT_DASH)) {
            DashMediaSource.Factory(DefaultDataSourceFactory(context, userAgent))
                .setLoadErrorHandlingPolicy(
                    DefaultLoadErrorHandlingPolicy(
                        5
                    )
                )
                .createMediaSource(MediaItem.fromUri(url))
        } else {
            val httpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
                setUserAgent(userAgent)
                // Headers from the VideoInfo, when present, go on every request of this source.
                mVideoInfo?.httpHeaders?.let { this.setDefaultRequestProperties(it) }
            }
            // Checks whether to keep loading after every 256 bytes.
            ProgressiveMediaSource.Factory(httpDataSourceFactory)
                .setContinueLoadingCheckIntervalBytes(
                    256
                )
                .setLoadErrorHandlingPolicy(
                    DefaultLoadErrorHandlingPolicy(
                        5
                    )
                )
                .createMediaSource(MediaItem.fromUri(url))
        }
    }

    /**
     * Builds a new player and QuadView each call; the media source is only handed on when the
     * QuadView's input texture arrives, so the player has no source until then.
     */
    private fun createMediaPipeline(videoSource: MediaSource) {
        player = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context)).build()
        mPlayerControlView = mBinding.playerControlView
        mPlayerControlView.player = player
        // A timeout of 0 stops the controls from hiding on their own; hiding happens explicitly on
        // taps and state changes.
        mPlayerControlView.showTimeoutMs = 0
        mQuadView = getNewQuadView(context).apply {
            this.getInputSurfaceTexture {
                onQuadViewSurfaceReady(it, videoSource)
            }
        }

        // Playback starts on its own only if the window has focus now; this flag takes effect once
        // the player is prepared.
        if (hasWindowFocus()) {
            player?.playWhenReady = true
        }
    }

    /**
     * Creates the renderer for the current type, drawing into the QuadView's texture. Its texture
     * callback posts to the main looper, so player and view calls run on the main thread whatever
     * thread the renderer uses. MONO and STEREO_HALF/STEREO_FULL then go straight to
     * onSurfaceReady, VR types through configureVrPlayer. The null checks stop a repeated surface
     * callback from creating a second renderer.
     */
    private fun onQuadViewSurfaceReady(
        quadViewSurfaceTexture: SurfaceTexture,
        videoSource: MediaSource
    ) {
        when (mCurrentVideoType) {
            MONO, VR -> {
                if (mMonoVideoSurfaceRenderer == null) {
                    val textureReadyCallback: (SurfaceTexture?) -> Unit =
                        { inputVideoTexture: SurfaceTexture? ->
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {

                                // With a null texture nothing is attached, so the player is never
                                // prepared.
                                if (inputVideoTexture != null) {
                                    if (mCurrentVideoType == MONO)
                                        onSurfaceReady(
                                            inputVideoTexture,
                                            quadViewSurfaceTexture,
                                            videoSource
                                        )
                                    else {
                                        configureVrPlayer(
                                            inputVideoTexture,
                                            quadViewSurfaceTexture,
                                            videoSource
                                        )
                                    }
                                }
                            }
                        }
                    mMonoVideoSurfaceRenderer = MonoVideoSurfaceRenderer(
                        context,
                        Surface(quadViewSurfaceTexture),
                        textureReadyCallback
                    ).apply {
                        setRaycastingForwardMappingEnabled(true)
                    }
                    mMonoVideoSurfaceRenderer?.setMappingMode(MappingMode.FORWARD)
                }
            }

            STEREO_HALF, STEREO_FULL, STEREO_VR, _180_VR -> {
                if (mSbsVideoSurfaceRenderer == null) {
                    // onReady callback will send this videoTexture back to you
                    val textureReadyCallback: (SurfaceTexture?) -> Unit = { inputVideoTexture: SurfaceTexture? ->
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            if (inputVideoTexture != null) {
                                if (mCurrentVideoType == STEREO_HALF || mCurrentVideoType == STEREO_FULL) onSurfaceReady(
                                    inputVideoTexture,
                                    quadViewSurfaceTexture,
                                    videoSource
                                )
                                else {
                                    configureVrPlayer(
                                        inputVideoTexture,
                                        quadViewSurfaceTexture,
                                        videoSource
                                    )
                                }

                            }
                        }

                    }

                    // onConvergence callback will tell you what the correct convergence is for the current frame
                    val convergenceCallback: (Float, Float) -> Unit =
                        { convergence: Float, _: Float ->
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                // onDestroy may have released the renderer before this post runs;
                                // the sample is then dropped.
                                if (mSbsVideoSurfaceRenderer != null) {
                                    // Low pass filter the convergence
                                    val sbsConvergence =
                                        mSbsVideoSurfaceRenderer!!.convergence - convergence
                                    // The target is the renderer's current convergence minus the
                                    // reported value; from 0 with a target of 0.05 one step gives
                                    // 0 + 0.1 × 0.05 = 0.005, and repeated samples close in
                                    // geometrically.
                                    mConvergence += LOW_PASS_GAIN_FACTOR * (sbsConvergence - mConvergence)

                                    // Clip the convergence
                                    if (mConvergence > 0.1) {
                                        // Only the upper side is capped; negative values pass
                                        // through.
                                        mConvergence = 0.1f
                                    }

                                    mSbsVideoSurfaceRenderer?.setConvergence(mConvergence)
                                }
                            }
                        }

                    mSbsVideoSurfaceRenderer = SbsVideoSurfaceRenderer(
                        context,
                        Surface(quadViewSurfaceTexture),
                        TextureShape.LANDSCAPE,
                        textureReadyCallback,
                        convergenceCallback
                    )
                    // RenderMode.STEREO for the two VR stereo types, GO4V for flat side-by-side.
                    if (mCurrentVideoType == _180_VR || mCurrentVideoType == STEREO_VR)
                        mSbsVideoSurfaceRenderer?.setRenderMode(RenderMode.STEREO)
                    else
                        mSbsVideoSurfaceRenderer?.setRenderMode(RenderMode.GO4V)
                }
            }
            else -> {}
        }
        // Runs on every call, even when a renderer already existed, so slider and label go back to
        // the type's default.
        setInitialGain()
    }

    /**
     * Mono types start at slider 0.5 and stereo types at 1.0, both shown as 1.00. Setting progress
     * afterwards may fire onProgressChanged, which calls updateGain again with the same value.
     */
    private fun setInitialGain() {
        when (mCurrentVideoType) {
            MONO, VR -> {
                mGainMultiplier = 0.5f
                mBinding.gainTextView.text = String.format("%.2f", getMonoUIGainFromSlider())
            }
            else -> {
                mGainMultiplier = 1f
                mBinding.gainTextView.text = String.format("%.2f", getStereoUIGainFromSlider())
            }
        }
        updateGain()
        mBinding.gainMultiplierSlider.progress = (mGainMultiplier * 100).toInt()
    }

    /**
     * Attaches the player to surfaceTexture, the texture from the renderer or VrPlayer, and
     * prepares it; inputSurfaceTexture is the QuadView texture, resized here for flat types. The
     * listener drives the controls, buffering icon, keep-screen-on flag, backlight, the one-time
     * seek after a rebuild and a single retry on decoding errors.
     */
    private fun onSurfaceReady(
        surfaceTexture: SurfaceTexture,
        inputSurfaceTexture: SurfaceTexture,
        videoSource: MediaSource
    ) {
        player?.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // On ready, binds the live or normal control view, restores any saved position and
                // clears the overlays.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    if (player!!.isCurrentWindowLive) {
                        mPlayerControlView.hideImmediately()
                        mPlayerControlView = mBinding.playerControlViewLive
                        mPlayerControlView.player = player
                    } else {
                        mPlayerControlView.hideImmediately()
                        mPlayerControlView = mBinding.playerControlView
                        mPlayerControlView.player = player
                    }
                    Log.d(TAG, "onPlayerStateChanged: ${player?.isCurrentWindowLive}")
                    // Only a positive saved position is restored, then set to -1 so later ready
                    // states do not seek back.
                    if (mVideoTime > 0) {
                        player?.seekTo(mVideoTime)
                        mVideoTime = -1L
                    }
                    mPlayerControlView.hide()
                    mBinding.topBarGroup.visibility = View.GONE
                    mBinding.bufferingIcon.visibility = View.GONE
                }
                // While buffering, controls stay hidden and the buffering icon blocks the tap
                // toggle from showing them.
                if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
                    mPlayerControlView.hide()
                    mBinding.topBarGroup.visibility = View.GONE
                    mBinding.bufferingIcon.visibility = View.VISIBLE
                }

                // Keeps the screen on while playback is wanted and the window is focused,
                // otherwise clears the flag; the backlight requests end with MODE_3D.
                if (playWhenReady && hasWindowFocus()) {
                    (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D)
                    displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D)
                    displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D)
                } else
                    (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // At the end, the controls and top bar come back and the screen may sleep again.
                if (playbackState == Player.STATE_ENDED) {
                    mBinding.topBarGroup.visibility = View.VISIBLE
                    mPlayerControlView.show()
                    (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                val errorCode = error.errorCode
                // Only decoding failures are rebuilt, and only while repeatCount is 0; after the
                // rebuild it is 1, so a second decoding failure falls to the else branch. Any
                // other error tears down, returns the backlight to 2D and shows the error dialog.
                if (errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED && repeatCount == 0) {
                    repeatCount++
                    // setVideoInfo resets the retry counter through onDestroy, so keep it across the retry
                    val retries = repeatCount
                    setVideoInfo(mVideoInfo, mCurrentVideoType)
                    repeatCount = retries
                } else {
                    onDestroy()
                    (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D)
                    AnalyticsUtil.logEvent(mBinding.root.context, "video_error", mapOf("url" to mVideoInfo?.webpageUrl))
                    mPlayerViewCallback?.showErrorDialog()
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                super.onVideoSizeChanged(videoSize)
                // STEREO_FULL doubles the height before the aspect ratio: 3840×1080 is treated as
                // 3840×2160, aspect 1.78.
                val videoHeight =
                    if (mCurrentVideoType == STEREO_FULL) videoSize.height * 2
                    else videoSize.height

                // VR types get a fixed 640×400 buffer on the texture the player decodes into.
                if (mCurrentVideoType == VR || mCurrentVideoType == STEREO_VR || mCurrentVideoType == _180_VR) {
                    surfaceTexture.setDefaultBufferSize(
                        (LUMEPAD_VIEW_WIDTH * 0.5).toInt(),
                        (LUMEPAD_VIEW_HEIGHT * 0.5).toInt()
                    )

                } else {
                    // Keeps the area at 1,024,000 pixels at the video's aspect, then scales by
                    // 1.5. For 1920×1080: aspect 1.778, width √1,820,444 ≈ 1349.2, height
                    // 1,024,000 / 1349.2 ≈ 759.0, buffer 2023×1138.
                    val aspectRatio = videoSize.width.toDouble() / videoHeight.toDouble()
                    val newViewAreaWidth = sqrt(aspectRatio * LUMEPAD_VIEW_PIXEL_COUNT)
                    val newViewAreaHeight = LUMEPAD_VIEW_PIXEL_COUNT / newViewAreaWidth
                    inputSurfaceTexture.setDefaultBufferSize(
                        (newViewAreaWidth * 1.5).toInt(),
                        (newViewAreaHeight * 1.5).toInt()
                    )
                }
            }
        })
        // Source is set and prepared only after the listener is attached, so the first state
        // changes reach it.
        player?.setVideoSurface(Surface(surfaceTexture))
        player?.setMediaSource(videoSource)
        player?.prepare()

    }

    /**
     * The VrPlayer draws into the renderer's input texture and hands back its own texture, which
     * onSurfaceReady makes the player's target. STEREO_VR maps to TopBottom360, _180_VR to
     * LeftRight180, and VR to Unknown.
     */
    private fun configureVrPlayer(
        surfaceTexture: SurfaceTexture,
        inputSurfaceTexture: SurfaceTexture,
        videoSource: MediaSource
    ) {
        val stereoMode = when (mCurrentVideoType) {
            STEREO_VR -> Stereo3DType.TopBottom360
            _180_VR -> Stereo3DType.LeftRight180
            else -> Stereo3DType.Unknown
        }
        vrPlayer = VrPlayer(
            context,
            stereoMode,
            { onSurfaceReady(it, inputSurfaceTexture, videoSource) },
            Surface(surfaceTexture)
        )
        // Forwards sensor and touch input to vrPlayer; once onDestroy nulls vrPlayer, these calls
        // do nothing.
        val renderer: VrVideoRenderer = object : VrVideoRenderer {
            override fun setPitchOffset(pitchOffset: Float) {
                vrPlayer?.setPitchOffset(pitchOffset)
            }

            override fun setYawOffset(yawOffset: Float) {
                vrPlayer?.setYawOffset(yawOffset)
            }

            override fun setRoll(roll: Float) {
                vrPlayer?.setRoll(roll)
            }

            override fun setDeviceOrientation(
                matrix: FloatArray,
                deviceRoll: Float
            ) {
                vrPlayer?.setDeviceOrientation(matrix, deviceRoll)
            }
        }
        // Sensors start at once; onPause and onResume stop and restart them, and onDestroy stops
        // and drops them.
        sensorTracker = SensorTracker(context, renderer)
        sensorTracker?.onResume()
        val touchTracker = TouchTracker(renderer, mBinding, mPlayerControlView)
        // onDestroy removes this listener, so a later flat-type pipeline gets no drag handling.
        mBinding.quadHolder.setOnTouchListener(touchTracker)
    }

    /**
     * Leaving the window releases everything, the same teardown setVideoInfo runs.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDestroy()
    }

    /**
     * Releases the player, both renderers, the VrPlayer and the sensors, nulling each, so a second
     * call does nothing and the next pipeline builds fresh objects; also clears repeatCount.
     */
    fun onDestroy() {
        repeatCount = 0
        player?.release()
        player = null
        mSbsVideoSurfaceRenderer?.release()
        mSbsVideoSurfaceRenderer = null
        mMonoVideoSurfaceRenderer?.release()
        mMonoVideoSurfaceRenderer = null
        vrPlayer?.release()
        vrPlayer = null
        sensorTracker?.onPause()
        sensorTracker = null
        mBinding.quadHolder.setOnTouchListener(null)
    }


    /**
     * Only sensors resume here; this method does not restart playback.
     */
    fun onResume() {
        sensorTracker?.onResume()
    }

    /**
     * Pauses sensors, drops the backlight to 2D and pauses the player without releasing it.
     */
    fun onPause() {
        sensorTracker?.onPause()
        displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D)
        player?.playWhenReady = false
    }

    /**
     * Losing focus pauses playback. Regaining it while visible re-hides the system bars, ends the
     * backlight requests in MODE_3D and shows the controls unless buffering; playback is not
     * resumed here.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            player?.playWhenReady = false
        } else {
            if (this.visibility == View.VISIBLE) {
                hideSystemUI()
                displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D)
                displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D)
                displayManager?.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D)
                if (mBinding.bufferingIcon.visibility == View.GONE) {
                    mPlayerControlView.show()
                    mBinding.topBarGroup.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Sticky immersive mode keeps the bars hidden, letting a swipe reveal them only for a moment.
     */
    private fun hideSystemUI() {
        (context as Activity).window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
