/*
 * Streams one url to a file on the IntentService worker thread and reports each step by local
 * broadcast. DOWNLOADING comes first, then PROGRESS after every chunk. The request ends with
 * DOWNLOADED, CANCELLED or ERROR, where ERROR carries ERROR_MESSAGE. Each reply echoes the
 * request's extras.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, through a part file that is renamed when the last byte is in.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
        String to = intent.getStringExtra("com.example.app.extra.TO_PATH");
        // Sent before connecting, so even a request that fails at once gets DOWNLOADING first.
        send(reply("com.example.app.FileDownloader.broadcast.DOWNLOADING", intent));
        // Bytes go to TO_PATH plus ".part", so TO_PATH only gets a file through the rename below,
        // and the cancel and error paths delete the part file.
        File part = new File(to + ".part");
        try {
            URLConnection connection = new URL(from).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Only HTTP connections are checked. Any code outside 200 to 299, such as 304 or
                // 404, ends the request before a byte is read.
                if ((code < 200) || (code > 299)) {
                    sendError(intent, "HTTP " + code + " for " + from);
                    return;
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, trimmed and lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". It therefore matches only list entries written in
            // lower case.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type + " for " + from);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a cancel takes effect within one
                // 8192-byte chunk and the rest of the body is not read.
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS_BYTES is the running total. A 1 MB body sends at least 128 of these
                    // broadcasts, more when reads return less than a full buffer.
                    send(reply("com.example.app.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.example.app.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            File target = new File(to);
            // Checked after both streams are closed, so a cancelled download leaves neither an
            // open file nor a part file.
            if (stopped) {
                part.delete();
                send(reply("com.example.app.FileDownloader.broadcast.CANCELLED", intent));
            } else if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                sendError(intent, "Unable to write " + to);
            } else {
                send(reply("com.example.app.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // A malformed url, a network failure and a file write error all end here, and the
            // exception's text becomes the message.
            part.delete();
            sendError(intent, e.toString());
        }
    }

    private void sendError(Intent intent, String message) {
        send(reply("com.example.app.FileDownloader.broadcast.ERROR", intent).putExtra("com.example.app.extra.ERROR_MESSAGE", message));
    }
}
