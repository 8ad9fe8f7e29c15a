/*
 * Resolves a media link shared into the app and prepares it for playback. onCreate and onNewIntent
 * run the same setup, and checkForIntentUrl then either starts decodeLink and shows the loading
 * state, or shows the instructions when no shared text is present. decodeLink runs YoutubeDL and
 * getVideoType on an IO thread. getVideoType grabs three key frames with FFmpeg and votes on a
 * layout. The result reaches the player view on the main thread and is stored in
 * mDetectedVideoType for feedBackClick. Buttons open platform playlists, or the store page when
 * the app is missing.
 */
package com.selvaria.leiatube

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.arthenica.mobileffmpeg.FFmpeg
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selvaria.leiatube.databinding.ActivityMainBinding
import com.welterex.androidsdk.lib2dto3d.LayoutDetection
import com.welterex.layoutdetection.ImageLayoutDetector
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.mapper.VideoInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), PlayerView.PlayerViewCallback {
    private lateinit var mBinding: ActivityMainBinding
    /**
     * Set only in decodeLink's success callback, so it stays null until a link resolves;
     * feedBackClick substitutes placeholder text while it is null.
     */
    private var mDetectedVideoType: VideoType? = null

    private val TAG = "MainActivity"

    /**
     * Tried in array order by getLowResolutionUrl for non-VR videos; the first ID present in
     * videoInfo.formats wins.
     */
    private val youtube360pFormatIDArray = arrayOf("696", "396", "332", "243", "134");

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
        setTheme(R.style.Theme_LeiaTube)
        mBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        mBinding.versionTv.text = getString(R.string.beta_version, BuildConfig.VERSION_NAME)
        if (intent.extras?.getString(Intent.EXTRA_TEXT) != null) {
            startActivity(Intent(this, DummyActivity::class.java))
        }
        initListeners()
        initYoutubeDL()
        // Runs after initYoutubeDL because decodeLink uses the YoutubeDL instance that init
        // prepares.
        checkForIntentUrl()
        setToFullScreen()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.fetch(TimeUnit.MINUTES.toSeconds(15)) // Cache results for 15 mins
        remoteConfig.activate() //Apply changes from server
    }

    private fun initListeners() {
        mBinding.tutorialTv.movementMethod = LinkMovementMethod.getInstance()
        mBinding.facebookTv.setOnClickListener {
            openPlaylist(
                Constants.FACEBOOK_SELECTION_PLAYLIST,
                Constants.FACEBOOK_PACKAGE_NAME
            )
        }
        mBinding.youtubeTv.setOnClickListener {
            openPlaylist(
                Constants.YOUTUBE_SELECTION_PLAYLIST,
                Constants.YOUTUBE_PACKAGE_NAME
            )
        }
        mBinding.vimeoTv.setOnClickListener {
            openPlaylist(
                Constants.VIMEO_SELECTION_PLAYLIST,
                Constants.VIMEO_PACKAGE_NAME
            )
        }
        mBinding.twitchTv.setOnClickListener {
            openPlaylist(
                Constants.TWITCH_SELECTION_PLAYLIST,
                Constants.TWITCH_PACKAGE_NAME
            )
        }
    }

    private fun openPlaylist(link: String, packageName: String) {
        if (!appIsInstalled(packageName)) {
            // Send the user to the store page of the missing app
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(link)
            startActivity(intent)
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which is turned into
     * false; flag 0 requests no extra metadata.
     */
    private fun appIsInstalled(packageName: String): Boolean {
        return try {
            packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ")
        // Replaces the stored intent so that checkForIntentUrl, onBackPressed and
        // checkIfFromYoutube read the new shared text, not the text that first launched the
        // activity.
        setIntent(intent)
        startActivity(Intent(this, DummyActivity::class.java))
        initListeners()
        initYoutubeDL()
        checkForIntentUrl()
        setToFullScreen()
    }

    private fun checkForIntentUrl() {
        // let yields Unit, which is non-null, so the run branch executes only when there is no
        // EXTRA_TEXT.
        intent.extras?.getString(Intent.EXTRA_TEXT)?.let {
            decodeLink(it)
            showLoadingAnimation()
        } ?: run {
            mBinding.instructionsGroup.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        mBinding.playerView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mBinding.playerView.onPause()
    }

    private fun initYoutubeDL() {
        try {
            // A failed init is logged and not rethrown, so the rest of setup still runs.
            YoutubeDL.getInstance().init(application)
        } catch (e: YoutubeDLException) {
            Log.e("tag", "failed to initialize ${e.message}")
        }
    }

    private fun decodeLink(rawMediaUrl: String) {
        val mediaUrl = rawMediaUrl.split(" ").firstOrNull { rawUrlChunk ->
            Patterns.WEB_URL.matcher(rawUrlChunk).find()
        }
        mBinding.playerView.setPlayerViewCallback(this)
        mBinding.playerView.onDestroy()
        // Written on the IO thread inside the callable and read in the success callback; stays
        // MONO unless getVideoType runs.
        var inferredMediaType: VideoType = VideoType.MONO
        Observable.fromCallable {
            // The updater runs before every request, inside the callable, so it stays off the main
            // thread.
            YoutubeDL.getInstance().updateYoutubeDL(application)
            val request = YoutubeDLRequest(mediaUrl);
            request.addOption("-f", "best");
            var videoInfo = YoutubeDL.getInstance().getInfo(request);
            // When a format note looks VR-like, the same request is repeated with an added
            // user-agent option, and the second result replaces the first.
            val vrFilm = checkIsVR(videoInfo);
            if (vrFilm) {
                request.addOption("--user-agent", "");
                videoInfo = YoutubeDL.getInstance().getInfo(request);
            }

            // getVideoType also runs inside the callable, so the FFmpeg frame grabs and layout
            // detection stay on the IO thread.
            inferredMediaType = getVideoType(videoInfo, vrFilm)
            videoInfo
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ videoInfo ->
                AnalyticsUtil.logEvent(
                    mBinding.root.context,
                    "video_info",
                    mapOf(
                        "url" to videoInfo.webpageUrl,
                        "video_type" to inferredMediaType.name
                    )
                )
                mBinding.playerView.setVideoInfo(videoInfo, inferredMediaType)
                mDetectedVideoType = inferredMediaType
            }, { e ->
                e.printStackTrace()
                // Logs the raw shared text rather than the parsed URL, since mediaUrl may be null.
                AnalyticsUtil.logEvent(
                    mBinding.root.context,
                    "video_error",
                    mapOf("url" to rawMediaUrl)
                )
                showErrorDialog()
            })
    }

    private fun checkIsVR(videoInfo: VideoInfo): Boolean {
        videoInfo.formats.forEach {
            // Matches notes made only of digits followed by "s", e.g. "1440s" but not "720p"; a
            // bare "s" also matches because the digit count may be zero.
            if (it.formatNote?.matches(Regex("^[0-9]*s$")) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Also reachable from PlayerView through the callback interface; it hides every state view
     * except the error text.
     */
    override fun showErrorDialog() {
        mBinding.playerView.visibility = View.GONE
        mBinding.instructionsGroup.visibility = View.GONE
        mBinding.loadingGroup.visibility = View.GONE
        mBinding.errorText.visibility = View.VISIBLE
    }

    override fun feedBackClick(videoInfo: VideoInfo?) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        // Null info or an undetected type falls back to fixed text, so the subject and body are
        // always filled.
        val videoUrl = videoInfo?.webpageUrl ?: "Url not available"
        val videoType = mDetectedVideoType?.name ?: "Video Type not detected"
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(getString(R.string.feedback_email))
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, videoUrl))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_text, videoType))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.no_email_client), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Relaunches the YouTube app only when it has a launch intent and the shared text contains
     * YOUTUBE_APP_SHARE_URL; then this activity finishes instead of doing the default back
     * navigation.
     */
    override fun onBackPressed() {
        // Return to the YouTube app when the shared link came from it
        packageManager.getLaunchIntentForPackage(Constants.YOUTUBE_PACKAGE_NAME)?.let {
            val videoUrl = intent.extras?.getString(Intent.EXTRA_TEXT)
            if ((videoUrl != null) && checkIfFromYoutube()) {
                it.action = Intent.ACTION_VIEW
                it.addCategory(Intent.CATEGORY_DEFAULT)
                startActivity(it)
                finish()
                return
            }
        }

        super.onBackPressed()
    }

    /**
     * False when there are no extras, no EXTRA_TEXT, or the text lacks the constant.
     */
    private fun checkIfFromYoutube(): Boolean =
        intent.extras?.getString(Intent.EXTRA_TEXT)?.contains(Constants.YOUTUBE_APP_SHARE_URL) == true

    private fun showLoadingAnimation() {
        mBinding.apply {
            instructionsGroup.visibility = View.GONE
            errorText.visibility = View.GONE
            loadingGroup.visibility = View.VISIBLE
            playerView.visibility = View.GONE
        }
    }

    private fun setToFullScreen() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    /**
     * Picks a low-resolution stream URL, clears the temp folder, classifies three key frames and
     * returns the majority type, adjusted for VR.
     */
    private fun getVideoType(videoInfo: VideoInfo, isVR: Boolean): VideoType {
        val videoUrl = getLowResolutionUrl(videoInfo, isVR)
        val layoutDetection = LayoutDetection(this)
        val imageLayoutDetector = ImageLayoutDetector.getInstance(this)

        val videoType = arrayOfNulls<VideoType>(3)
        val preferredFolder = "${application.dataDir.path}/temp"

        val dir = File(preferredFolder)
        // Clearing first means a frame FFmpeg fails to write cannot be replaced by a stale file
        // from an earlier link; decodeFile then returns null.
        dir.deleteRecursively()
        dir.mkdir()

        // Sample key frames at 25%, 50% and 75% of the video
        for (i in 0..2) {
            // For i = 0, 1, 2 the fraction is 0.25, 0.5, 0.75; with a 200 s duration the frames
            // are taken at 50, 100 and 150 s.
            val fraction = i * .25f + 0.25f
            val frameTime = (fraction * videoInfo.duration).toInt()
            val timeString = formatSeconds(frameTime)
            val preferredFile = "${preferredFolder}/I-frame-${i}.jpeg"
            // -skip_frame nokey decodes only key frames, -ss before -i seeks in the input, and
            // -vframes 1 with image2 writes a single JPEG.
            val command = arrayOf(
                "-skip_frame", "nokey",
                "-ss", timeString,
                "-i", videoUrl,
                "-vframes", "1",
                "-f", "image2",
                preferredFile
            )
            FFmpeg.execute(command)
            val bmp = BitmapFactory.decodeFile(preferredFile)

            // Stays 0 when no bitmap was decoded, and a detector result of -1 is also folded to 0.
            var currentLayout = 0
            bmp?.let { bitmap ->
                val bitmapArgb8888 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                currentLayout = if (isVR) layoutDetection.LayoutMode(bitmapArgb8888) else {
                    val settingsEnum = 0
                    imageLayoutDetector.detectLayout(bitmapArgb8888, settingsEnum)
                }
                if (currentLayout == -1) currentLayout = 0
            }

            videoType[i] =
                getVideoTypeMapping(currentLayout, isVR)

            bmp?.let {
                if (videoType[i] == VideoType.STEREO_HALF) {
                    // Integer division exceeds 1 only when the width is at least twice the height:
                    // 3840x1080 gives 3 and becomes STEREO_FULL, while 1920x1080 gives 1 and stays
                    // STEREO_HALF.
                    if (it.width / it.height > 1) videoType[i] = VideoType.STEREO_FULL
                }
            }
        }

        // Majority vote over the three frames: any agreeing pair wins, and three different types
        // give MONO, e.g. [STEREO_HALF, MONO, STEREO_HALF] gives STEREO_HALF.
        val mostCommonVideoType = when {
            videoType[0] == videoType[1] -> videoType[0]
            videoType[0] == videoType[2] -> videoType[2]
            videoType[1] == videoType[2] -> videoType[2]
            else -> VideoType.MONO
        }

        // For VR videos, any vote other than VR or STEREO_VR, including MONO and STEREO_HALF, is
        // reported as _180_VR.
        return if (
            isVR &&
            mostCommonVideoType !== VideoType.VR &&
            mostCommonVideoType !== VideoType.STEREO_VR
        ) VideoType._180_VR else mostCommonVideoType!!
    }

    private fun getVideoTypeMapping(
        currentLayout: Int,
        isVR: Boolean
    ): VideoType =
        if (isVR) {
            when (currentLayout) {
                0 -> VideoType.MONO
                1 -> VideoType.STEREO_VR
                2 -> VideoType.VR
                3 -> VideoType._180_VR
                4 -> VideoType._180_VR
                5 -> VideoType.STEREO_HALF
                6 -> VideoType.MONO
                else -> VideoType.MONO
            }
        } else {
            // Uses the detector's value directly as an ordinal, so it must fall within the number
            // of VideoType constants, and reordering the enum changes results.
            VideoType.values()[currentLayout]
        }

    /**
     * Builds zero-padded H:M:S for FFmpeg's -ss, e.g. 3725 gives hours 1, remainder 125, minutes
     * 2, seconds 5, so "01:02:05".
     */
    private fun formatSeconds(timeInSeconds: Int): String {
        val hours = timeInSeconds / 3600
        val secondsLeft = timeInSeconds - hours * 3600
        val minutes = secondsLeft / 60
        val seconds = secondsLeft - minutes * 60

        var formattedTime = ""
        if (hours < 10) {
            formattedTime += "0"
        }
        formattedTime += "$hours:"

        if (minutes < 10) {
            formattedTime += "0"
        }
        formattedTime += "$minutes:"

        if (seconds < 10) {
            formattedTime += "0"
        }
        formattedTime += "$seconds"

        return formattedTime
    }

    private fun getLowResolutionUrl(videoInfo: VideoInfo, isVR: Boolean): String {
        val formatArray: Array<String> = if (isVR) {
            // VR videos try the player's VR format IDs in reverse order, while the others try the
            // fixed list above.
            PlayerView.youtubeVRFormatIDArray.reversedArray()
        } else {
            youtube360pFormatIDArray
        }
        formatArray.forEach { requiredFormatID ->
            run {
                // The return inside the nested lambdas exits the whole function at the first
                // format whose ID matches; a manifest URL is swapped for videoInfo.url.
                videoInfo.formats.forEach { format ->
                    if (format.formatId == requiredFormatID) {
                        if (format.url.contains(Constants.YOUTUBE_MANIFEST_URL)) {
                            return videoInfo.url
                        }
                        return format.url
                    }
                }
            }
        }
        // As a final backup, just return videoInfo.url
        return videoInfo.url
    }
}
