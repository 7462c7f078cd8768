package com.mivorio.dev886230.app1021315;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a cursor (the current index). Screens build it from their track
 * arrays, the PlaylistManagers expand, save and load it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: MANUAL is the user's next, COMPLETED the player's own. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public String url;
    public String description;
    public String songsUri;
    public String songsPath;
    public String subcategories;
    /** Asset uris are relative to this folder when it is set. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    String ownerClass;
    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // A fresh list starts on its first track, so Play has something to start.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing is cached across playlists, so there is no state to reset before matching. */
    public static void checkState() {
    }

    /** True when a track type is a feed, which only the manager can expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.TrackType typeOf(String name) {
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor back; only ALL_TRACKS wraps from the first track to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        }
        else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
        else {
            currentIndex = 0;
        }
    }

    /**
     * Moves the cursor on; nothing starts playing. ONE_TRACK keeps the track when the player
     * finished it, only ALL_TRACKS wraps from the last track to the first.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty() || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1)) {
            return;
        }
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same logical list, whichever object holds it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Builds a screen's list from its track arrays, or the empty list handed to the manager. */
    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                                             int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] titles = res.getStringArray(titlesArrayRes);
            String[] descriptions = res.getStringArray(descriptionsArrayRes);
            String[] types = res.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, new ArrayList<AudioItem>(items));
            playlist.source = source;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds the expanded list on the manager's worker thread: every feed entry is replaced by the
     * episodes of its RSS 2.0 feed. The metadata fields start as the manager copies them from the
     * list; a feed only fills the ones still empty.
     */
    public static class PlaylistExpander {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String artist;
        public String artwork;
        public String album;
        public String genre;
        public String url;
        public String description;
        public String songsUri;
        public String songsPath;
        public String subcategories;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; dropping the connection ends a blocked read. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = typeOf(types[i]);
                    if (type != AudioItem.TrackType.FEED) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        items.addAll(readFeed(files[i]));
                    }
                    catch (IOException | XmlPullParserException e) {
                        // A feed that fails is left out; the other entries still make the list.
                        e.printStackTrace();
                    }
                }
            }
            finally {
                finished = true;
            }
            return this;
        }

        /** The expanded list, or null when cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            playlist.url = url;
            playlist.description = description;
            playlist.songsUri = songsUri;
            playlist.songsPath = songsPath;
            playlist.subcategories = subcategories;
            return playlist;
        }

        /**
         * Reads one feed. Channel values are kept back until the whole feed has been read, so a
         * broken feed adds nothing at all.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // channel title, itunes:author, image, category, link, description
            String[] channel = new String[6];
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            if (cancelled) {
                throw new IOException("cancelled");
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                String section = null;
                AudioItem episode = null;
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    // rss = depth 1, channel = 2, its children = 3, theirs = 4.
                    int depth = parser.getDepth();
                    if (event == XmlPullParser.END_TAG && depth == 3 && episode != null) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Other namespaces keep their URI, so atom:link is not taken for the link.
                    String ns = parser.getNamespace();
                    String name = ("".equals(ns) ? "" : ITUNES.equals(ns) ? "itunes:" : ns + ":") + parser.getName();
                    if (depth == 3) {
                        section = name;
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        }
                        else if ("itunes:image".equals(name)) {
                            channel[2] = parser.getAttributeValue(null, "href");
                        }
                        else {
                            int field = indexOfName(name);
                            if (field >= 0) {
                                channel[field] = parser.nextText().trim();
                            }
                        }
                    }
                    else if (depth == 4 && episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        }
                        else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        }
                        else if ("enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (depth == 4 && "image".equals(section) && "url".equals(name)) {
                        channel[2] = parser.nextText().trim();
                    }
                }
            }
            finally {
                connection.disconnect();
                connection = null;
            }
            if (album == null) album = channel[0];
            if (artist == null) artist = channel[1];
            if (artwork == null) artwork = channel[2];
            if (genre == null) genre = channel[3];
            if (url == null) url = channel[4];
            if (description == null) description = channel[5];
            return episodes;
        }

        private static int indexOfName(String name) {
            String[] names = {"title", "itunes:author", null, "category", "link", "description"};
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Saves a list as JSON in the app's files folder, or loads one, on the worker thread. */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to cancel a load. */
        public volatile State state = State.PENDING;
        /** When the list was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when unreadable. */
        public void load(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish();
            }
            catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + file, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The list that load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = State.SAVING;
            long now = System.currentTimeMillis();
            try {
                byte[] data = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                timestamp = now;
                finish();
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + file, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        // A cancel that came in meanwhile stays visible.
        private void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("artist", p.artist)
                    .put("artwork", p.artwork).put("album", p.album).put("genre", p.genre)
                    .put("url", p.url).put("description", p.description).put("songsUri", p.songsUri)
                    .put("songsPath", p.songsPath).put("subcategories", p.subcategories)
                    .put("folder", p.folder).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("playerState", p.playerState.name())
                    .put("source", p.source.name()).put("ownerClass", p.ownerClass)
                    .put("currentIndex", p.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(text(json, "id"), items);
            p.title = text(json, "title");
            p.artist = text(json, "artist");
            p.artwork = text(json, "artwork");
            p.album = text(json, "album");
            p.genre = text(json, "genre");
            p.url = text(json, "url");
            p.description = text(json, "description");
            p.songsUri = text(json, "songsUri");
            p.songsPath = text(json, "songsPath");
            p.subcategories = text(json, "subcategories");
            p.folder = text(json, "folder");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.ownerClass = text(json, "ownerClass");
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        // Null values are left out of the file, so an absent key reads back as null.
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
