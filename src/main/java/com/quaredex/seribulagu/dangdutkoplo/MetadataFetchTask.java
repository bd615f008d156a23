/*
 * The background step turns the stream's address into the address of its statistics page, fetches
 * the page and parses the comma-separated values between the body tags into a StreamMetadata.
 * address and errorCode are set there and read by onPostExecute on the main thread. A null result
 * means failure: the callback then gets onError followed by onResult with StreamMetadata.empty(),
 * so onResult always comes last.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its SHOUTcast v1 statistics: the page /7.html on the stream's
 * host and port, "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;"
 * (the title may itself hold commas). Executed with the stream's address.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Receives the outcome on the main thread.
     */
    public interface Callback {

        /**
         * @param metadata The stream's statistics, or StreamMetadata.empty() after onError, so
         *                 that the item's own details still show.
         */
        void onResult(StreamMetadata metadata);

        /**
         * The statistics could not be had; onResult(StreamMetadata.empty()) follows.
         *
         * @param streamUri The stream's address, which the screens keep so as not to ask again
         * @param errorCode ERROR_NO_ANSWER (-1): the server could not be reached or did not answer;
         *                  ERROR_UNREADABLE_PAGE (-3): it answered with a page that is not the
         *                  statistics (an error page or another format)
         */
        void onError(String streamUri, int errorCode);
    }

    public static final int ERROR_NO_ANSWER = -1;
    public static final int ERROR_UNREADABLE_PAGE = -3;

    /**
     * Used for both the connect and the read timeout, 10 s each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private String address;
    private int errorCode;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        address = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statistics.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the statistics page only to a browser; other clients
            // get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The server did answer, so a non-200 code counts as an unreadable page rather
                // than no answer.
                errorCode = ERROR_UNREADABLE_PAGE;
                return null;
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            // This includes an address that cannot be parsed as a URL, since MalformedURLException
            // is an IOException.
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_UNREADABLE_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onError(address, errorCode);
            metadata = StreamMetadata.empty();
        }
        callback.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole reply is kept in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The statistics in a /7.html page, or null when the page does not hold them.
     */
    private static StreamMetadata parse(String page) {
        // Lower-casing a copy lets "<BODY>" match as well; the indexes are then used on the
        // original page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or a closing tag before the opening one, means the page is not the
        // statistics.
        if (start < 0 || end < start) {
            return null;
        }
        // Six numbers, then the title with whatever commas it holds.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // Example: "12,1,40,100,9,128,Artist - Song, Live" splits into six numbers and the title
        // "Artist - Song, Live"; five commas or fewer give null.
        if (values.length < 7) {
            return null;
        }
        try {
            // The title is passed as sent, untrimmed; only the six numbers are trimmed before
            // parsing.
            return new StreamMetadata(values[6],
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()));
        } catch (NumberFormatException e) {
            // Any field that is not a whole number makes the whole page unreadable.
            return null;
        }
    }
}
