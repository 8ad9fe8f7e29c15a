/*
 * Stand-in for youtubedl-android's YoutubeDLRequest (Java API 0.12-0.14, not served by Maven
 * Central).
 */
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One yt-dlp call: options in the order first added, then the URL. Adding an option again
 * replaces its value.
 */
public class YoutubeDLRequest {
    private final String url;
    private final Map<String, String> options = new LinkedHashMap<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.put(option, argument);
        return this;
    }

    /** The command-line arguments after the program name: the options, then the URL. */
    List<String> buildCommand() {
        List<String> command = new ArrayList<>();
        for (Map.Entry<String, String> option : options.entrySet()) {
            command.add(option.getKey());
            command.add(option.getValue());
        }
        command.add(url);
        return command;
    }
}
