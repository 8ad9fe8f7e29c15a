/*
 * Stand-in for youtubedl-android's YoutubeDL (Java API 0.12-0.14, not served by Maven Central).
 * The library runs youtube-dl on a bundled Python and updates it from GitHub; this stand-in hands
 * the work on to the system's yt-dlp (Debian package yt-dlp) and has no update server.
 */
package com.yausername.youtubedl_android;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yausername.youtubedl_android.mapper.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class YoutubeDL {
    private static final String PROGRAM = "yt-dlp";
    private static final YoutubeDL INSTANCE = new YoutubeDL();

    private final ObjectMapper objectMapper = new ObjectMapper();
    private boolean initialized;

    private YoutubeDL() {
    }

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * Checks once that yt-dlp runs.
     */
    public synchronized void init(Application application) throws YoutubeDLException {
        if (initialized) return;
        run(List.of("--version"));
        initialized = true;
    }

    /**
     * There is no update server here: the installed yt-dlp stays as it is.
     */
    public void updateYoutubeDL(Application application) {
    }

    /**
     * Runs {@code yt-dlp --dump-json} with the request's options and URL and maps the first JSON
     * object it prints.
     */
    public VideoInfo getInfo(YoutubeDLRequest request) throws YoutubeDLException {
        List<String> command = request.buildCommand();
        command.add(0, "--dump-json");
        String out = run(command);
        try {
            return objectMapper.readValue(out, VideoInfo.class);
        } catch (IOException e) {
            throw new YoutubeDLException("Unable to parse video information", e);
        }
    }

    /**
     * Runs yt-dlp with the arguments and returns what it printed; a non-zero exit throws with what
     * it printed on stderr.
     */
    private String run(List<String> arguments) throws YoutubeDLException {
        List<String> command = new ArrayList<>(arguments);
        command.add(0, PROGRAM);
        File errFile = null;
        try {
            errFile = File.createTempFile("yt-dlp", ".err");
            Process process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(errFile)
                    .start();
            String out;
            try (InputStream stdout = process.getInputStream()) {
                out = new String(stdout.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                String err = Files.readString(errFile.toPath()).trim();
                throw new YoutubeDLException(PROGRAM + " exited with " + exitCode + ": " + err);
            }
            return out;
        } catch (IOException e) {
            throw new YoutubeDLException(PROGRAM + " could not run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new YoutubeDLException(PROGRAM + " was interrupted", e);
        } finally {
            if (errFile != null) errFile.delete();
        }
    }
}
