/*
 * Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg, not served by Maven Central).
 * The library runs its own FFmpeg build inside the app; this stand-in runs the system's ffmpeg
 * (Debian package ffmpeg).
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String TAG = "mobile-ffmpeg";
    /** The return code of a run that could not start. */
    private static final int RETURN_CODE_FAILED = 1;
    /** The return code of a run cancelled by an interrupt. */
    private static final int RETURN_CODE_CANCEL = 255;

    private FFmpeg() {
    }

    /**
     * Runs ffmpeg with the arguments (without the program name) and waits for it. Nothing is read
     * from stdin, so ffmpeg never waits for an answer; its output and log are dropped.
     *
     * @return ffmpeg's exit code, 0 on success
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg could not run", e);
            return RETURN_CODE_FAILED;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        }
    }
}
