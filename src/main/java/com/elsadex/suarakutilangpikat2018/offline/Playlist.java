/*
 * Keeps a list of AudioItem tracks with a cursor, and answers next, previous and shuffle requests
 * in the order set by the shuffle and repeat modes. The cursor, current, is -1 until a track is
 * chosen, and index lookups return null or -1 rather than throw. PlaylistBuilder assembles a
 * playlist from string arrays and expands playlist entries by reading asset files. PlaylistLoader
 * writes a playlist to JSON and reads it back. Expansion reads assets through a static application
 * context, so a builder or loader given a Context must run before any expansion.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen with a cursor, a play order and the shuffle and repeat modes.
 * The id is the storage path, which is also the asset folder that holds the tracks. The service
 * and the screen share one instance once the service plays it.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays in list order; SHUFFLE plays in the order drawn by shuffle().
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only advance reads this, and only when a track ended; manual steps always wrap.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a next or previous request; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /**
     * The application context, kept so the manager's builder can read playlist files among the
     * assets. Set by every builder or loader that is given a context.
     */
    private static Context appContext;

    /**
     * Both the identity compared by isSameAs and the value written under "id" in the JSON.
     */
    public final String id;
    public final String folder;
    public String title = "";
    public String description = "";
    public String version = "";
    public String composer = "";
    public long dateCreated;
    public String className = "";
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the list it is given; order and current hold indexes into it.
     */
    private final List<AudioItem> items;
    /**
     * Shuffled play order as item indexes, drawn by shuffle() or on first use while shuffling.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Once true it stays true, so going back to SHUFFLE after SEQUENTIAL reuses the earlier drawn
     * order until shuffle() is called again.
     */
    private boolean drawn;
    /**
     * Index into items, or -1 before any track is chosen.
     */
    private int current = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
        // Starts order as 0..n-1 so shuffle() has every index to permute.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when any entry of the types array expands into tracks, so the playlist goes through the
     * playlist manager.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static void trace() {
        Log.v(TAG, "comparing playlists");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // itemAt, itemUriAt and setCurrentIndex all go through this check, so an out-of-range
        // index yields null or no change instead of an exception.
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String itemUriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * A row can be acted on when it holds a track.
     */
    public boolean isSelectable(int index) {
        return itemAt(index) != null;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means -1 is never reported as current, even while the cursor is unset at
        // -1.
        return index != -1 && index == current;
    }

    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the cursor keeps its old value; fromJson relies on this
        // for a saved -1.
        if (isValidIndex(index)) {
            current = index;
        }
    }

    public int indexOf(AudioItem item) {
        // Returns the first match, so with duplicate tracks the earliest index wins; -1 when
        // nothing matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison on the item's uri; a null argument never matches and gives
            // -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The play order: the drawn one while shuffling, else the list's own.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The first request while shuffling draws an order, so switching to SHUFFLE needs no
            // explicit shuffle() call.
            if (!drawn) {
                shuffle();
            }
            return order;
        }
        // A fresh identity list on each call, e.g. [0, 1, 2] for three tracks, so changes to it
        // never persist.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves the cursor to the next track in play order. A manual step and ALL_TRACKS wrap around;
     * a track that ended under ONE_TRACK stays; under OFF the end of the order gives false and the
     * cursor stays on the last track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The same track stays current and true is returned without moving; with no cursor yet
        // this falls through and picks a track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // Example: order [2, 0, 1] with current 1 gives position 3, past the end; an ended track
        // under OFF returns false, otherwise the cursor wraps to 2. With current -1, indexOf gives
        // -1 and position 0 picks the first track of the order.
        int position = order.indexOf(current) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        current = order.get(position);
        return true;
    }

    /**
     * Moves the cursor back in play order, wrapping from the first track to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            List<Integer> order = playOrder();
            // With current -1, or at the first slot, the position is negative and the cursor goes
            // to the last track of the order; e.g. order [2, 0, 1] with current 2 gives 1.
            int position = order.indexOf(current) - 1;
            current = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /**
     * Draws a new play order that starts with the current track, so it keeps playing.
     */
    public void shuffle() {
        // The whole order is permuted, current included, before current is moved to the front.
        Collections.shuffle(order, new Random());
        drawn = true;
        if (current != -1) {
            // Integer.valueOf selects remove(Object), so the value current is removed rather than
            // the element at position current.
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
    }

    public boolean isSameAs(Playlist other) {
        // Compares ids only; tracks and cursor are ignored.
        return other != null && id.equals(other.id);
    }

    public boolean matchesTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks must match position by position, so the same tracks in a different order do
            // not match.
            if (!items.get(i).matchesItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Playlist other) {
        // Needs the same id, the same tracks in the same order and the same cursor; the shuffle
        // and repeat modes are not compared.
        return isSameAs(other) && matchesTracks(other) && current == other.current;
    }

    /**
     * Builds playlists: on the screen side from the resource arrays as they are, on the manager's
     * side from the same arrays with every playlist entry expanded into the tracks it lists.
     */
    public static class PlaylistBuilder {

        /**
         * Becomes both id and folder of the built playlist, and prefixes the asset path that
         * expand opens.
         */
        public String storagePath = "";
        public String title = "";
        public String description = "";
        public String version = "";
        public String composer = "";
        public long dateCreated;
        public String className = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * build passes this list itself to the new Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the status getters may be called from another thread while
         * addTracks runs.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistBuilder(Context context) {
            // Stored statically so expand can open assets even from a builder made with the other
            // constructor.
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves the static context as it was; fromJson uses this form and never expands.
         */
        public PlaylistBuilder(String id, String title) {
            this.storagePath = id;
            this.title = title;
        }

        /**
         * Adds the tracks of four index-aligned arrays without expanding anything.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The other three arrays need at least as many entries as files, or indexing them
            // throws ArrayIndexOutOfBoundsException; PLAYLIST entries stay single items here.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of four index-aligned arrays. A playlist entry is an asset file under the
         * storage path with one track a line: "type|file|title|description". Stops early once
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is cleared in finally, so it drops back to false even if parsing or
            // expansion throws.
            running = true;
            try {
                // Cancellation is checked before each entry and between lines inside expand, so
                // tracks added before the cancel stay in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type != AudioItem.Type.PLAYLIST) {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    } else {
                        // The listed tracks take the playlist entry's place in the sequence.
                        expand(files[i]);
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(String file) {
            // For storagePath "p" and file "list.txt" this opens asset "p/list.txt";
            // try-with-resources closes it.
            try (InputStream in = appContext.getAssets().open(storagePath + "/" + file)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    // The -1 limit keeps trailing empty fields, so "t|f|n|" still splits into four
                    // parts with an empty description; lines with any other field count are
                    // skipped.
                    String[] parts = line.split("\\|", -1);
                    if (parts.length == 4) {
                        items.add(new AudioItem(parts[2], parts[1], parts[3], AudioItem.Type.parse(parts[0])));
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable file only logs a warning; tracks read before the error
                // stay, and addTracks goes on with the next entry.
                Log.w(TAG, "cannot expand " + file, e);
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        /**
         * A new playlist gets the current time as its creation date.
         */
        public Playlist build() {
            // Marked done before the playlist is built, so isPending turns false as soon as build
            // is called.
            done = true;
            Playlist playlist = new Playlist(storagePath, items);
            playlist.title = title;
            playlist.description = description;
            playlist.version = version;
            playlist.composer = composer;
            // Zero means unset; a nonzero date read from JSON by fromJson is kept as is.
            playlist.dateCreated = dateCreated != 0 ? dateCreated : System.currentTimeMillis();
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files. Another thread may cancel a
     * running operation by setting operation to CANCEL.
     */
    public static class PlaylistLoader {

        /**
         * NONE until the first call, then LOAD or SAVE while running; CANCEL may be set from
         * outside at any time.
         */
        public enum StorageOperation { NONE, LOAD, SAVE, CANCEL }

        /**
         * Volatile so a CANCEL written on another thread is seen by the read loop in load.
         */
        public volatile StorageOperation operation = StorageOperation.NONE;
        /**
         * The creation date of the loaded playlist; the manager measures its age from it.
         */
        public long dateCreated;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable JSON throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Stored before the cancel check, so even a cancelled load leaves the context in place
            // for later expansion.
            appContext = context.getApplicationContext();
            // A loader cancelled beforehand returns without opening the file or throwing, and json
            // stays null.
            if (!begin(StorageOperation.LOAD)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each chunk of up to 8192 bytes, so a cancel stops
                // reading midway.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // After a cancel json stays null, so createPlaylist later returns null.
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A missing dateCreated throws JSONException here and fails the load just like
                    // malformed text.
                    dateCreated = json.getLong("dateCreated");
                }
            } catch (JSONException e) {
                failed = true;
                // The JSON error is wrapped so callers handle a single exception type; failed is
                // set first so hasFailed reports it.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin(StorageOperation.SAVE)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any existing file of that name with the full JSON text.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private boolean begin(StorageOperation next) {
            // A CANCEL set before the call wins; otherwise the new operation overwrites the field,
            // so a cancel set after this point is still seen by isCancelled.
            if (isCancelled()) {
                return false;
            }
            operation = next;
            running = true;
            return true;
        }

        /**
         * The playlist read by load, or null before a successful load.
         */
        public Playlist createPlaylist(Context context) {
            // Parses once and caches the result, so later calls return the same instance; a loader
            // built with a playlist returns that one without parsing.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    // A parse failure leaves playlist null and sets failed, so null is returned.
                    failed = true;
                }
            }
            return playlist;
        }

        public boolean isCancelled() {
            return operation == StorageOperation.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before load or save first starts; a cancel also makes it false.
            return operation == StorageOperation.NONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            // The cursor is saved as currentIndex, which is -1 when no track was chosen.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("version", playlist.version)
                    .put("composer", playlist.composer).put("dateCreated", playlist.dateCreated)
                    .put("className", playlist.className).put("currentIndex", playlist.current)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Required keys are read with getString and getLong, which throw JSONException when a
            // key is absent.
            PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("title"));
            builder.description = json.getString("description");
            builder.version = json.getString("version");
            builder.composer = json.getString("composer");
            builder.dateCreated = json.getLong("dateCreated");
            builder.className = json.getString("className");
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("title"), track.getString("uri"),
                        track.getString("description"), AudioItem.Type.parse(track.getString("type")));
                // optString gives an empty string when these keys are missing.
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                builder.items.add(item);
            }
            Playlist playlist = builder.build();
            // The cursor is restored after build; a saved -1, or an index past the last track,
            // leaves it at -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
