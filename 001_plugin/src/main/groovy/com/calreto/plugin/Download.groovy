/*
 * Downloads a URL into a file, reporting progress through Gradle's progress logger, and formats
 * byte counts for display. `download` checks for HTTP 200 and reads the optional length header. It
 * undoes gzip content encoding, then streams the body in chunks to the destination, deleting the
 * file if the copy fails partway. `human` renders the running and total sizes shown in each
 * progress message.
 */
package com.calreto.plugin

import java.util.zip.GZIPInputStream

import org.gradle.api.InvalidUserDataException
import org.gradle.internal.logging.progress.ProgressLoggerFactory

public class Download {

    static void download(URL url, String artifact, File dest, ProgressLoggerFactory loggerFactory) {
        try {
            HttpURLConnection connection = url.openConnection()

            def logger = null
            // Progress reporting is optional; with a null factory the download runs silently and
            // every logger call below is skipped.
            if (loggerFactory != null) {
                logger = loggerFactory.newOperation(getClass())
                logger.setDescription("Downloading " + url + " to " + dest.getAbsolutePath())
            }

            if (logger != null)
                logger.started()

            def code = connection.getResponseCode()
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                if (logger != null)
                    logger.completed()
                throw new InvalidUserDataException("Error downloading, code: " + code)
            }

            String value = connection.getHeaderField("Content-Length")
            // An absent header gives -1, so the progress total then prints as "-1 B".
            long contentLength = value == null ? -1 : Long.parseLong(value)

            InputStream is = connection.getInputStream()
            if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                is = new GZIPInputStream(is)
            }
            OutputStream os
            try {
                os = new FileOutputStream(dest)
                boolean finished = false
                try {
                    // 1024 << 10 is a 1 MiB read buffer.
                    byte[] buf = new byte[1024 << 10]
                    int read = 0
                    long progress = 0
                    while ((read = is.read(buf)) >= 0) {
                        os.write(buf, 0, read)
                        progress += read
                        if (logger != null)
                            logger.progress("downloading " + artifact + " " + human(progress) + "/" + human(contentLength))
                    }
                    os.flush()
                    // The flag is set only after the whole copy and flush succeed, which decides
                    // whether the finally block removes the file.
                    finished = true
                } finally {
                    os.close()
                    // drop the partial file if the copy did not complete
                    if (!finished) {
                        dest.delete()
                    }
                }
            } finally {
                is.close()
                if (logger != null)
                    logger.completed()
            }
        } catch(Exception e) {
            // Every failure, including the non-200 case above, is rethrown with only its message,
            // so the cause and stack are dropped.
            throw new InvalidUserDataException("Error downloading: " + e.getMessage())
        }
    }

    public static String human(long length) {
        // Thresholds are powers of two: 1536 bytes falls in the second branch and prints as "1.50
        // KB".
        if (length < (1 << 10)) {
            return String.format("%d B", length)
        } else if (length < (1 << 20)) {
            return String.format("%.2f KB", length / 1024)
        } else if (length < (1 << 30)) {
            return String.format("%.2f MB", length / (1024.0 * 1024.0))
        } else {
            return String.format("%.2f GB", length / (1024.0 * 1024.0 * 1024.0))
        }
    }
}
