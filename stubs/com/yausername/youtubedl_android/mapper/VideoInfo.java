/*
 * Stand-in for youtubedl-android's mapper.VideoInfo (Java API 0.12-0.14, not served by Maven
 * Central): the JSON object that yt-dlp --dump-json prints. Fields yt-dlp leaves out stay null
 * (or 0): a direct media link has no duration or height, for example.
 */
package com.yausername.youtubedl_android.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInfo {
    private String url;
    @JsonProperty("webpage_url")
    private String webpageUrl;
    /** Seconds; yt-dlp prints a fraction, which is cut to whole seconds. */
    private int duration;
    private int height;
    private ArrayList<VideoFormat> formats;
    @JsonProperty("http_headers")
    private Map<String, String> httpHeaders;

    public String getUrl() {
        return url;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<VideoFormat> getFormats() {
        return formats;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }
}
