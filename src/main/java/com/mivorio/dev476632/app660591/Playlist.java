/*
 * Keeps an ordered list of AudioItems with a current index and moves through it in play order.
 * Play order is either the list order or a lazily built permutation of indices. next and previous
 * convert between list indices and play positions with indexAt and positionOf, and apply the
 * repeat mode at either end. Builder and PlaylistExpander make new playlists. PlaylistLoader saves
 * a playlist to an app-private JSON file and reads it back, after which the Context constructor
 * copies the loaded fields into a new Playlist.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the play order (sequential or shuffled) and the
 * repeat mode; the player's state is kept with it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger { MANUAL, COMPLETED }

    /**
     * Set by updateLastViewed to the wall-clock time; volatile, so a write on one thread is seen
     * by the others.
     */
    private static volatile long lastViewed;

    String playlistId;
    String name;
    String id;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    String folder;
    String settings;
    String source;
    String extra;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    List<AudioItem> items;
    /**
     * A permutation of 0..size()-1 in which entry p is the list index played at position p; if it
     * is null or has the wrong length, it is rebuilt on first use in SHUFFLE mode.
     */
    List<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any out-of-range index, while load
     * and the Context constructor copy the stored value as it is.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that the loader has read. */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader that holds a playlist, either given to its constructor or read by load;
        // the item and shuffle lists are taken as they are, so both playlists share them.
        Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        id = loaded.id;
        updateMode = loaded.updateMode;
        // A file saved without a folder falls back to the app's audio folder string.
        folder = loaded.folder != null ? loaded.folder : context.getString(R.string.audio_folder);
        settings = loaded.settings;
        source = loaded.source;
        extra = loaded.extra;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        timestamp = loaded.timestamp;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    static void updateLastViewed() {
        lastViewed = System.currentTimeMillis();
    }

    /** The audio screen keeps its playlist through the playlist manager. */
    static boolean isExpandable(Context context) {
        return true;
    }

    int size() {
        // A playlist without an item list counts as empty, so every index check below fails and
        // lookups return null.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Example: with 3 items, both setCurrentIndex(3) and setCurrentIndex(-5) store -1, which
        // clears the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Without the first check, isCurrentIndex(-1) would be true when no track is current.
        return currentIndex >= 0 && currentIndex == index;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same logical playlist, also when it was reloaded or expanded again. */
    boolean isSamePlaylist(Playlist other) {
        // Two playlists match when they are the same object, or when both playlistId and name are
        // equal, with null equal to null; items and the current index are not compared.
        return other != null && (other == this || (PlaylistComparator.equal(playlistId, other.playlistId)
                && PlaylistComparator.equal(name, other.name)));
    }

    /** Makes a new random play order. */
    void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int idx = 0; idx < size(); idx++) {
            order.add(idx);
        }
        // Example: with 4 items the order [0,1,2,3] may become [2,0,3,1], so position 0 plays item
        // 2.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns it, or returns null at the end (where only
     * ALL_TRACKS wraps). A finished track is played again under ONE_TRACK.
     */
    AudioItem next(Trigger trigger) {
        if (size() == 0) {
            return null;
        }
        // With no current track, the first position in play order is chosen; under SHUFFLE that is
        // shuffleOrder.get(0), which need not be item 0.
        if (currentIndex < 0) {
            currentIndex = indexAt(0);
            return getCurrentItem();
        }
        // Only a track that ends by itself repeats; a MANUAL skip under ONE_TRACK moves on as
        // usual.
        if (trigger == Trigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return getCurrentItem();
        }
        // Example: 3 items with shuffleOrder [2,0,1] and current item 0, which sits at position 1;
        // position becomes 2, so the next item is 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // At the end the current index is left unchanged, so the last track stays current.
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /** Moves to the previous track in play order and returns it, or returns null at the start (where only ALL_TRACKS wraps). */
    AudioItem previous() {
        if (size() == 0) {
            return null;
        }
        // With no current track, previous starts at position 0 instead of moving back; from
        // position 0 it steps to -1 and is handled below.
        int position = currentIndex < 0 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            // Example: 3 items under ALL_TRACKS; going back from position 0 lands on position 2.
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one made for a different item count, is replaced by a new shuffle,
        // so both helpers below may reshuffle as a side effect.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps a play position to a list index; in SEQUENTIAL mode the two are the same number.
     */
    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        // The reverse mapping, a linear search through the order that returns -1 if the index is
        // not in it.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /** Builds a playlist; the caller drives its state while it adds the items. */
    public static class Builder {
        /**
         * build neither reads nor changes this state; the caller keeps it up to date.
         */
        public enum State { LOADING, CANCELLED, COMPLETE }

        public String name;
        public String id;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public State state = State.LOADING;
        public List<AudioItem> items;
        public long timestamp;
        private final String folder;

        public Builder(Context context) {
            folder = context.getString(R.string.audio_folder);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            // Both id and playlistId come from the builder's id, so isSamePlaylist compares on it.
            playlist.id = id;
            playlist.name = name;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.items = items;
            // A zero timestamp means it was never set and is replaced by the current time.
            playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
            return playlist;
        }
    }

    /** Saves a playlist to an app-private JSON file and loads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, COMPLETE, CANCELLED, FAILED }

        /**
         * Volatile, so a cancel set from another thread is seen by the loop in load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was built or expanded. */
        long timestamp;
        /**
         * Set by the constructor for save, or by a load that parsed the file.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a malformed one leaves the state FAILED. */
        void load(Context context, String filename) throws IOException {
            // Read errors reach the caller as IOException before any parsing starts; the whole
            // file is buffered in memory.
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // optString with a null default gives null for keys that are absent. This matches
                // save, because org.json drops a key whose value is null, so null fields come back
                // as null.
                loaded.playlistId = json.optString("playlistId", null);
                loaded.name = json.optString("name", null);
                loaded.id = json.optString("id", null);
                // The three modes, the timestamp and each item's type are required. A missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException;
                // both end in FAILED below.
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.folder = json.optString("folder", null);
                loaded.settings = json.optString("settings", null);
                loaded.source = json.optString("source", null);
                loaded.extra = json.optString("extra", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.timestamp = json.getLong("timestamp");
                JSONArray items = json.optJSONArray("items");
                if (items != null) {
                    loaded.items = new ArrayList<>(items.length());
                    for (int idx = 0; idx < items.length(); idx++) {
                        // A cancel between items stops the load without replacing playlist or
                        // timestamp.
                        if (isCancelled()) {
                            return;
                        }
                        JSONObject item = items.getJSONObject(idx);
                        AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                                item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                        audioItem.album = item.optString("album", null);
                        audioItem.artist = item.optString("artist", null);
                        audioItem.year = item.optString("year", null);
                        loaded.items.add(audioItem);
                    }
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int idx = 0; idx < order.length(); idx++) {
                        loaded.shuffleOrder.add(order.getInt(idx));
                    }
                }
                // A file without currentIndex loads with no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                playlist = loaded;
                timestamp = loaded.timestamp;
                // A cancel that arrives after the items are read still keeps the new playlist, but
                // leaves the state CANCELLED rather than COMPLETE.
                if (!isCancelled()) {
                    state = LoaderState.COMPLETE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** Writes the playlist, keeping the time it was built. */
        void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or from an earlier load.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("id", playlist.id);
                json.put("updateMode", playlist.updateMode.name());
                json.put("folder", playlist.folder);
                json.put("settings", playlist.settings);
                json.put("source", playlist.source);
                json.put("extra", playlist.extra);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.items != null) {
                    JSONArray items = new JSONArray();
                    for (AudioItem audioItem : playlist.items) {
                        JSONObject item = new JSONObject();
                        item.put("uri", audioItem.uri);
                        item.put("title", audioItem.title);
                        item.put("description", audioItem.description);
                        item.put("album", audioItem.album);
                        item.put("artist", audioItem.artist);
                        item.put("year", audioItem.year);
                        item.put("type", audioItem.type.name());
                        items.put(item);
                    }
                    json.put("items", items);
                }
                if (playlist.shuffleOrder != null) {
                    // The order is written as it is, so a reload keeps the same shuffled order as
                    // long as the item count still matches.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of that name; write errors reach the
                // caller as IOException.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.COMPLETE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors reach the caller as IOException too, so one catch handles both kinds
                // of failure.
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the parallel track arrays (files, titles, descriptions, types). */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Volatile, so a cancel from another thread stops the loop in addTracks.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Copied into the playlist by build; the caller sets them before calling it.
         */
        String folder;
        String settings;
        String source;
        String extra;
        private final String playlistId;
        private final String name;
        private List<AudioItem> items;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, the state is never moved back to RUNNING.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Cleared first, so a rejected or failed call makes build return null even after an
            // earlier call succeeded.
            items = null;
            // The four arrays are parallel, and entry idx of each describes one track; for
            // example, 3 files with 2 titles adds nothing.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                return this;
            }
            List<AudioItem> added = new ArrayList<>(files.length);
            try {
                // A cancel stops the loop early; the partial list is stored, but build still
                // returns null for it.
                for (int idx = 0; idx < files.length && !isCancelled(); idx++) {
                    added.add(new AudioItem(files[idx], titles[idx], descriptions[idx],
                            AudioItem.Type.valueOf(trackTypes[idx])));
                }
            } catch (IllegalArgumentException e) {
                // An unknown track type name drops the whole batch, not just that track.
                return this;
            }
            items = added;
            return this;
        }

        /** The expanded playlist, or null when the tracks were invalid or expanding was cancelled. */
        Playlist build() {
            if (isCancelled() || items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = folder;
            playlist.settings = settings;
            playlist.source = source;
            playlist.extra = extra;
            playlist.items = items;
            // Unlike Builder, the time here is always now; shuffle and repeat modes keep their
            // defaults and no track is current.
            playlist.timestamp = System.currentTimeMillis();
            state = ExpanderState.COMPLETE;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
