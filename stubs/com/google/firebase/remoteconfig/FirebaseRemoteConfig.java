/*
 * Stand-in for Firebase's FirebaseRemoteConfig (com.google.firebase:firebase-config, not served by
 * Maven Central, and it needs Google's servers). The "server" is a local properties file of
 * key=value lines named by the system property leiatube.remoteConfig.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    /** System property naming the properties file that serves the remote values. */
    private static final String CONFIG_FILE_PROPERTY = "leiatube.remoteConfig";

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_PATTERN =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Properties fetched = new Properties();
    private Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the values the file holds now; they take effect at the next {@link #activate()}. The
     * file is local, so it is read on every call and nothing is cached for the interval. With no
     * file named, the server has no values; a file that cannot be read leaves the last fetch.
     */
    public synchronized void fetch(long minimumFetchIntervalInSeconds) {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        Properties values = new Properties();
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                values.load(in);
            } catch (IOException e) {
                Log.w(TAG, "fetch failed: " + e.getMessage());
                return;
            }
        }
        fetched = values;
    }

    /**
     * Makes the fetched values the active ones.
     */
    public synchronized void activate() {
        active = fetched;
    }

    /**
     * The active value read as a boolean ("true", "1", "yes", "on", ...); false when unset.
     */
    public synchronized boolean getBoolean(String key) {
        String value = active.getProperty(key);
        return value != null && TRUE_PATTERN.matcher(value.trim()).matches();
    }
}
