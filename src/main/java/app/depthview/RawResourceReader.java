/*
 * Reads a raw resource as text line by line with the platform default charset, ending every line,
 * the last included, with '\n', so CRLF files come back with LF endings. An empty resource gives
 * an empty string. An IOException is rethrown unchecked.
 */
package app.depthview;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        String nextLine;
        StringBuilder body = new StringBuilder();
        // Closing the reader closes the stream as well.
        try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return body.toString();
    }
}
