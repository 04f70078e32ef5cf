/*
 * Runs a blocking HTTP download into memory and reports progress through a NetWorkSpeedInfo. It
 * stops early when another thread clears isOpen.
 */
package com.velleria.wifizq.booster.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReadFile {

    /** Cleared to stop the download in progress. */
    public static volatile boolean isOpen = true;

    /**
     * Downloads url, filling info while it reads, and returns the bytes read. A failed download
     * returns what was read before the failure, and a failed connection leaves totalBytes as it was.
     */
    public static byte[] getFileFromUrl(String url, NetWorkSpeedInfo info) {
        // Each call sets the flag again, so a stop requested before the call starts has no effect
        // on it.
        isOpen = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the server sends no length, so totalBytes can be -1.
            info.totalBytes = connection.getContentLength();
            byte[] buffer = new byte[8192];
            int len;
            // isOpen is checked before each read, so a stop takes effect only once the current
            // read returns. Each pass adds up to 8192 bytes to the counter.
            while (isOpen && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                info.hadFinishedBytes += len;
            }
            in.close();
            connection.disconnect();
        } catch (IOException e) {
            // Failures are only printed, so callers can tell them apart from a full download only
            // through the counters.
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
