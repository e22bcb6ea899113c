/*
 * A playlist and the two builders that make one. PlaylistLoader fills its fields from a saved JSON
 * file, or from a Playlist to save, and writes them back. PlaylistExpander gathers tracks from
 * parallel string arrays before build. Both keep a volatile state that another thread may set to
 * CANCELLED. They check it between tracks and return normally when they stop, so callers must read
 * the state afterwards.
 */
package com.elratec.ldrnaziamarwiana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. A PlaylistLoader reads and writes it as JSON in an app-private file:
 * {"timestamp":..., "id":..., "name":..., "options":{}, "flags":{}, "metadata":{}, "extras":{},
 * "tracks":[{"file":..., "title":..., "description":..., "type":...}]}
 */
public class Playlist {
    /**
     * These may be null: load takes id and name with a null fallback, and the JSON objects come
     * from optJSONObject.
     */
    final String id;
    final String name;
    final JSONObject options;
    final JSONObject flags;
    final JSONObject metadata;
    final JSONObject extras;
    final List<Track> tracks;

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Takes what the loader read. The context is not needed.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.options, loader.flags, loader.metadata, loader.extras, loader.tracks);
    }

    private Playlist(String id, String name, JSONObject options, JSONObject flags, JSONObject metadata, JSONObject extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.options = options;
        this.flags = flags;
        this.metadata = metadata;
        this.extras = extras;
        // The track list is copied, so tracks added to a builder afterwards do not reach this
        // playlist. The JSON objects are shared, not copied.
        this.tracks = new ArrayList<>(tracks);
    }

    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by load from the file and by save to the current time. It is not kept in Playlist,
         * so a playlist's age is known only from its loader.
         */
        long timestamp;
        private String id;
        private String name;
        private JSONObject options;
        private JSONObject flags;
        private JSONObject metadata;
        private JSONObject extras;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Wraps a playlist so that save can write it. The JSON objects are shared with the
         * playlist, and the track list is copied.
         */
        PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.options = playlist.options;
            this.flags = playlist.flags;
            this.metadata = playlist.metadata;
            this.extras = playlist.extras;
            this.tracks.addAll(playlist.tracks);
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a
         * playlist leaves the state FAILED.
         */
        void load(Context context, String name) throws IOException {
            // A loader already cancelled stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            // Tracks are appended to the list, never cleared, so a loader should load only once.
            String text = AudioCacheMap.readFile(context, name);
            try {
                JSONObject json = new JSONObject(text);
                this.timestamp = json.getLong("timestamp");
                // A missing id or name becomes null. save then omits the key, since JSONObject.put
                // with a null value removes it, so the round trip keeps it missing.
                this.id = json.optString("id", null);
                this.name = json.optString("name", null);
                this.options = json.optJSONObject("options");
                this.flags = json.optJSONObject("flags");
                this.metadata = json.optJSONObject("metadata");
                this.extras = json.optJSONObject("extras");
                // timestamp and tracks are required. Without either, a JSONException sets FAILED.
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel between tracks returns with only the tracks read so far and the
                    // state left at CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    // A track with no title, description or type gets "", not null.
                    this.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
                }
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                return;
            }
            this.state = LoaderState.LOADED;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(Context context, String name) throws IOException {
            // The stored timestamp is updated even when the write below fails.
            this.timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", this.timestamp);
                json.put("id", this.id);
                json.put("name", this.name);
                // A null JSON object removes its key, and load reads a missing one back as null.
                json.put("options", this.options);
                json.put("flags", this.flags);
                json.put("metadata", this.metadata);
                json.put("extras", this.extras);
                JSONArray array = new JSONArray();
                for (Track track : this.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("file", track.file);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("type", track.type);
                    array.put(item);
                }
                json.put("tracks", array);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            AudioCacheMap.writeFile(context, name, text);
        }

        boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from parallel arrays. The caller sets the public JSON fields before build;
     * build uses whatever they hold then.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, EXPANDED }

        volatile ExpanderState state = ExpanderState.PENDING;
        public JSONObject options;
        public JSONObject flags;
        public JSONObject metadata;
        public JSONObject extras;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file. A missing title, description or type is "".
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing and returns itself, so a chained build still runs.
            if (isCancelled()) {
                return this;
            }
            this.state = ExpanderState.RUNNING;
            // files sets the track count; the other arrays may be shorter or null. A cancel
            // mid-way leaves the tracks added so far.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                this.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            // With titles {"A"} and i = 1, the index is past the end, so the title is "".
            return values != null && i < values.length ? values[i] : "";
        }

        Playlist build() {
            // A playlist is built even when cancelled, holding only the tracks added before the
            // cancel. Callers tell the two cases apart by isCancelled.
            Playlist playlist = new Playlist(this.id, this.name, this.options, this.flags, this.metadata, this.extras, this.tracks);
            if (!isCancelled()) {
                this.state = ExpanderState.EXPANDED;
            }
            return playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
