/*
 * Holds a playlist's metadata and tracks, plus two ways to build one. PlaylistFile writes a
 * playlist as line-delimited JSON to a private file and reads it back. It tracks progress in a
 * volatile LoadMode that another thread may set to CANCELLED to stop a load between tracks.
 * PlaylistExpander is itself a Playlist whose expand call appends one AudioItem per file from
 * parallel arrays. Its atomic state lets a cancel from any thread stop it between tracks, and both
 * classes hand over the result through toPlaylist.
 */
package com.FenraRix;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A named list of tracks with its metadata.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String copyright;
    public String created;
    public String imageUrl;
    public String properties;
    /**
     * Starts empty; load and expand append to it in input order.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Every metadata field other than id and name starts as null.
     */
    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, an app-private file: a line of JSON with the time of
     * saving and the playlist's fields, then a line of JSON for each track.
     */
    public static class PlaylistFile {
        public enum LoadMode { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load before its next track.
         */
        public volatile LoadMode loadMode = LoadMode.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Null after the no-argument constructor until load has parsed the header line.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that can't be parsed leaves
         * isFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            loadMode = LoadMode.LOADING;
            // openFileInput reads from the app's private files directory, the same place save
            // writes with MODE_PRIVATE.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                // An empty file gives a null first line, which is parsed as "" so the
                // JSONException marks the load FAILED.
                JSONObject json = new JSONObject(line != null ? line : "");
                // timestamp is required: without it getLong throws and the load is FAILED. Every
                // other header field is optional and reads as null when absent.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id", null), json.optString("name", null));
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.copyright = json.optString("copyright", null);
                playlist.created = json.optString("created", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.properties = json.optString("properties", null);
                // loadMode is checked before each line, so a CANCELLED set from another thread
                // stops the read and keeps the tracks read so far in the playlist.
                while (loadMode != LoadMode.CANCELLED && (line = reader.readLine()) != null) {
                    // A malformed track line throws and marks the load FAILED; the tracks added
                    // before it stay in the playlist.
                    json = new JSONObject(line);
                    AudioItem item = new AudioItem();
                    item.url = json.optString("url", null);
                    item.title = json.optString("title", null);
                    item.description = json.optString("description", null);
                    item.type = json.optString("type", null);
                    playlist.tracks.add(item);
                }
                // Only a load still in LOADING becomes LOADED; a cancelled one stays CANCELLED.
                if (loadMode == LoadMode.LOADING) {
                    loadMode = LoadMode.LOADED;
                }
            } catch (JSONException e) {
                loadMode = LoadMode.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            loadMode = LoadMode.SAVING;
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // With Android's org.json, put with a null value removes the key. Null fields are
                // therefore left out of the line and read back as null through optString's null
                // fallback.
                writer.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("copyright", playlist.copyright)
                        .put("created", playlist.created)
                        .put("imageUrl", playlist.imageUrl)
                        .put("properties", playlist.properties) + "\n");
                // One line per track in list order, which load reads back in the same order.
                for (AudioItem item : playlist.tracks) {
                    writer.write(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type) + "\n");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // SAVED is set only once the writer has been closed without an exception.
            loadMode = LoadMode.SAVED;
        }

        public Playlist toPlaylist(Context context) {
            // The context is not used; after the no-argument constructor this returns null until a
            // load has parsed the header.
            return playlist;
        }

        public boolean isLoading() {
            return loadMode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return loadMode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        public boolean isFailed() {
            return loadMode == LoadMode.FAILED;
        }
    }

    /**
     * Makes a playlist of one track for each file, with the metadata set on the expander.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Titles, descriptions and types are taken from the file's index, "" where an array is
         * shorter. A cancel stops it before the next track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Moves only PENDING to RUNNING; a cancel before this call leaves CANCELLED in place,
            // and the loop adds nothing.
            state.compareAndSet(State.PENDING, State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                // Shorter arrays are padded with "": with three files and one title, tracks two
                // and three get an empty title.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = i < types.length ? types[i] : "";
                tracks.add(item);
            }
            // A cancel during the loop stays CANCELLED, because the switch to DONE succeeds only
            // from RUNNING.
            state.compareAndSet(State.RUNNING, State.DONE);
            return this;
        }

        /**
         * The expander itself holds the expanded playlist.
         */
        public Playlist toPlaylist() {
            return this;
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        public void cancel() {
            // Uses set rather than compareAndSet, so any state, DONE included, becomes CANCELLED.
            state.set(State.CANCELLED);
        }
    }
}
