package com.calrera.lagurohanikristen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener.
 */
final class DownloadHelper {

    interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Writes the body of fromUri to file. onProgress is called with 0 once the response is
     * accepted, then each getProgressInterval() bytes. On failure or cancel no file is left.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=UTF-8" are not part of the MIME type.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            int interval = listener.getProgressInterval();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long bytes = 0;
                long reported = 0;
                boolean stop = listener.onProgress(0);
                byte[] buffer = new byte[8192];
                int count;
                while (!stop && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        stop = listener.onProgress(bytes);
                    }
                }
                complete = !stop;
            } finally {
                if (!complete) file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
