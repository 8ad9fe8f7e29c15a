/*
 * Stand-in for youtubedl-android's YoutubeDLException (com.github.yausername:youtubedl-android,
 * Java API 0.12-0.14, not served by Maven Central).
 */
package com.yausername.youtubedl_android;

/**
 * Thrown when yt-dlp cannot run, fails, or prints video information that cannot be read.
 */
public class YoutubeDLException extends Exception {

    public YoutubeDLException(String message) {
        super(message);
    }

    public YoutubeDLException(String message, Throwable cause) {
        super(message, cause);
    }
}
