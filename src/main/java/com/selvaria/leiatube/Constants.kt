/*
 * Holds fixed string values: the Android package names of four video apps, a starting web address
 * for each of those services, and marker strings such as a host name, the DASH (.mpd) and HLS
 * (.m3u8) file extensions, an intent extra key and a remote config key.
 */
package com.selvaria.leiatube

object Constants {
    const val YOUTUBE_PACKAGE_NAME = "com.google.android.youtube"
    const val TWITCH_PACKAGE_NAME = "tv.twitch.android.app"
    const val VIMEO_PACKAGE_NAME = "com.vimeo.android.videoapp"
    const val FACEBOOK_PACKAGE_NAME = "com.facebook.katana"

    const val TWITCH_SELECTION_PLAYLIST = "https://www.twitch.tv/"
    const val VIMEO_SELECTION_PLAYLIST = "https://vimeo.com/channels/1742557"
    const val FACEBOOK_SELECTION_PLAYLIST = "https://www.facebook.com/watch"
    const val YOUTUBE_SELECTION_PLAYLIST = "https://www.youtube.com/playlist?list=PLrU_zazef441v_Xx8XIqOsqDfkczaGzil"

    const val YOUTUBE_APP_SHARE_URL = "youtu.be"
    const val YOUTUBE_MANIFEST_URL = "manifest.googlevideo.com"
    const val FORMAT_DASH = ".mpd"
    const val FORMAT_M3U8 = ".m3u8"
    const val DASH_AUDIO = "DASH audio"
    const val EXTRA_PIP_REMOVED = "extra.pip.removed"
    const val REMOTE_CONFIG_YOUTUBE_THROTTLE = "throttle_youtube"

}
