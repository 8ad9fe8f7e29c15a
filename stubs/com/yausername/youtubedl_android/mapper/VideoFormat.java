/*
 * Stand-in for youtubedl-android's mapper.VideoFormat (Java API 0.12-0.14, not served by Maven
 * Central): one entry of the "formats" list that yt-dlp prints.
 */
package com.yausername.youtubedl_android.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoFormat {
    @JsonProperty("format_id")
    private String formatId;
    @JsonProperty("format_note")
    private String formatNote;
    private String url;

    public String getFormatId() {
        return formatId;
    }

    public String getFormatNote() {
        return formatNote;
    }

    public String getUrl() {
        return url;
    }
}
