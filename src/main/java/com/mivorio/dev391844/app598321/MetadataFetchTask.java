package com.mivorio.dev391844.app598321;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the SHOUTcast server a stream URL names and reads it into a
 * StreamMetadata. The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE. A page that can't be had reports ERROR_NO_PAGE, one that can't
 * be read ERROR_BAD_PAGE; the listener then gets a null result, so the screen still shows its
 * dialog.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
    public static final int ERROR_NO_PAGE = -1;
    public static final int ERROR_BAD_PAGE = -3;
    private static final int TIMEOUT_MS = 15000;

    public interface ResultListener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return null;
        }
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_BAD_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadata(metadata);
    }
}
