package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ordered tracks of one screen, with the current track, play order and repeat settings.
 * Built from a screen's resource arrays by PlaylistBuilder (which expands feeds into their
 * episodes) and saved and loaded as JSON by PlaylistStore.
 */
public class Playlist {
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Identifies the playlist across rebuilds, loads and expansions. */
    public String id;
    /** The asset folder of the tracks, e.g. "Audio138939/playlist_8". */
    public String folder;
    /** Class name of the screen that shows this playlist's items. */
    public String detailActivityClassName;
    public PlaylistMode mode = PlaylistMode.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's player state, copied by the screens when they take over the service's playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The item indexes in shuffled order, made when first needed under SHUFFLE. */
    private int[] shuffled;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /** Whether a screen's tracks name a feed, so the playlist must be expanded by its manager. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a playlist holds no state shared between instances, so there is nothing to check. */
    public static void checkConsistency() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** @return the current index, or -1 when no track is current */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Whether p is the same playlist, perhaps reloaded or expanded again: the ids match. */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && TextUtils.equals(id, p.id);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Moves to the next track in play order; past the last only with RepeatMode.ALL_TRACKS. */
    public boolean next(AdvanceReason reason) {
        return move(1);
    }

    /** Moves to the previous track in play order; before the first only with RepeatMode.ALL_TRACKS. */
    public boolean previous() {
        return move(-1);
    }

    /** Makes a new shuffled order that starts at the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = order.get(i);
        }
    }

    /** Steps through the play order; @return false when there is no track to step to */
    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (playOrder == PlayOrder.SHUFFLE && (shuffled == null || shuffled.length != count)) {
            shuffle();
        }
        int position = currentIndex;
        if (playOrder == PlayOrder.SHUFFLE) {
            for (int i = 0; i < count; i++) {
                if (shuffled[i] == currentIndex) {
                    position = i;
                }
            }
        }
        if (!isValidIndex(currentIndex)) {
            position = step > 0 ? -1 : count;
        }
        position += step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + count) % count;
        }
        currentIndex = playOrder == PlayOrder.SHUFFLE ? shuffled[position] : position;
        return true;
    }

    /**
     * Makes a playlist from a screen's parallel arrays of files, titles, descriptions and track
     * types. A FEED entry is fetched over HTTP and each RSS item with an enclosure becomes one
     * track; every other entry is one track. cancel() stops a running expansion from another thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String folder;
        public PlaylistMode mode = PlaylistMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.PENDING;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** @return the playlist, or null when a feed could not be read or the builder was cancelled */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist(id != null ? id : folder, folder, new ArrayList<>(items));
            playlist.mode = mode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.detailActivityClassName = detailActivityClassName;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Reads the RSS feed at url; each item with an enclosure becomes a remote track. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String album = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item != null && item.url != null) {
                            item.album = album;
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (item == null) {
                            if ("title".equals(name) && album == null && parser.getDepth() == 3) {
                                album = parser.nextText().trim();
                            }
                        } else if ("enclosure".equals(name)) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        } else if ("duration".equals(name)) {
                            item.duration = seconds(parser.nextText().trim());
                        } else if ("author".equals(name)) {
                            item.artist = parser.nextText().trim();
                        }
                    }
                }
            } catch (IOException e) {
                if (state != State.CANCELLED) {
                    throw e;
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** Reads "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        private static int seconds(String text) {
            int total = 0;
            try {
                for (String part : text.split(":")) {
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }
    }

    /**
     * Saves one playlist to a JSON file in the app's private files, and reads it back in two
     * steps: open() reads the file and its timestamp, readPlaylist() makes the playlist.
     * Setting mode to CANCELLED from another thread makes a running open() give up.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreMode { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile PlaylistStoreMode mode = PlaylistStoreMode.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's header; a missing file throws FileNotFoundException, an unreadable one leaves isFailed(). */
        public void open(Context context, String filename) throws IOException {
            if (mode == PlaylistStoreMode.CANCELLED) {
                return;
            }
            mode = PlaylistStoreMode.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && mode != PlaylistStoreMode.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                mode = PlaylistStoreMode.FAILED;
                throw e;
            }
            if (mode == PlaylistStoreMode.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                mode = PlaylistStoreMode.DONE;
            } catch (JSONException e) {
                mode = PlaylistStoreMode.FAILED;
            }
        }

        /** Makes the playlist of the file opened by open(). */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist file open");
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                playlist = new Playlist(p.optString("id", null), p.optString("folder", null), items);
                playlist.detailActivityClassName = p.optString("detailActivityClassName", null);
                playlist.mode = PlaylistMode.valueOf(p.getString("mode"));
                playlist.playOrder = PlayOrder.valueOf(p.getString("playOrder"));
                playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                playlist.currentIndex = p.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            mode = PlaylistStoreMode.WRITING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("duration", item.duration));
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("detailActivityClassName", playlist.detailActivityClassName)
                        .put("mode", playlist.mode.name()).put("playOrder", playlist.playOrder.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", p).toString()
                        .getBytes(StandardCharsets.UTF_8));
                mode = PlaylistStoreMode.DONE;
            } catch (JSONException e) {
                mode = PlaylistStoreMode.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                mode = PlaylistStoreMode.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return mode == PlaylistStoreMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == PlaylistStoreMode.FAILED;
        }

        public boolean isReading() {
            return mode == PlaylistStoreMode.READING;
        }

        public boolean isWriting() {
            return mode == PlaylistStoreMode.WRITING;
        }
    }
}
