/*
 * Holds a playlist's metadata and tracks, plus two helpers that produce one. PlaylistLoader writes
 * a playlist and its save time as one JSON object in a private app file and reads it back; load
 * fills the playlist and build hands it over, so build must follow a successful load.
 * PlaylistExpander zips parallel arrays into tracks. Both helpers keep volatile state so another
 * thread can cancel or poll them while they work.
 */
package id.veldato.orgentunggalterbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and one AudioItem per track. PlaylistLoader saves it to and loads it
 * from the app's private files as JSON; PlaylistExpander builds one from track arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String sourceUrl;
    public String thumbnail;
    public String extra;
    public String author;
    public String genre;
    /**
     * Final and created here, so the loader and expander add tracks to it rather than replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The whole private file filename as UTF-8 text; a missing file throws FileNotFoundException. */
    static String readText(Context context, String filename) throws IOException {
        // Reads until read returns -1 and decodes only once at the end, so a multi-byte UTF-8
        // character split across two 8192-byte chunks still decodes whole; the stream is closed on
        // every path.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Loads a saved playlist (load, then build) or saves one (save). The managers cancel it by
     * setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by finish, which then keeps
         * it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved under filename; a missing file throws FileNotFoundException.
         * The loader stays LOADING until build.
         */
        public void load(Context context, String filename) throws IOException {
            // Stays LOADING on success; only build moves it to DONE, so isLoading is true between
            // the two calls.
            state = LoaderState.LOADING;
            try {
                JSONObject json = new JSONObject(readText(context, filename));
                // savedAt and tracks are required: a file without them raises JSONException, which
                // ends in FAILED and an IOException; the text fields are optional.
                loadedAt = json.getLong("savedAt");
                playlist = new Playlist(text(json, "id"), text(json, "name"));
                playlist.description = text(json, "description");
                playlist.sourceUrl = text(json, "sourceUrl");
                playlist.thumbnail = text(json, "thumbnail");
                playlist.extra = text(json, "extra");
                playlist.author = text(json, "author");
                playlist.genre = text(json, "genre");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // One AudioItem per array entry, in file order, each built from the same four
                    // keys that save writes.
                    playlist.tracks.add(new AudioItem(text(track, "path"), text(track, "title"),
                            text(track, "description"), text(track, "trackType")));
                }
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                // Callers see a single exception type: a JSONException becomes the cause of an
                // IOException, and the loader is FAILED unless it was already CANCELLED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist that load read. */
        public Playlist build(Context context) {
            // Returns null if no playlist was set by load or the constructor, yet the state still
            // becomes DONE.
            finish(LoaderState.DONE);
            return playlist;
        }

        /** Writes the playlist and the current time under filename. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // org.json's put with a null value removes the key, so null fields are not
                // written, and text reads them back as null.
                JSONObject json = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("sourceUrl", playlist.sourceUrl)
                        .put("thumbnail", playlist.thumbnail)
                        .put("extra", playlist.extra)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                // Written in one call as UTF-8, the encoding readText decodes.
                out.write(json.put("tracks", tracks).toString().getBytes("UTF-8"));
                // An IOException from closing the stream afterwards is still caught below and
                // turns DONE into FAILED.
                finish(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A cancelled loader stays cancelled. */
        private void finish(LoaderState end) {
            // Keeps a cancel made from another thread during load or save from being overwritten
            // by DONE or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        /**
         * Covers both LOADING and SAVING.
         */
        public boolean isRunning() { return state == LoaderState.LOADING || state == LoaderState.SAVING; }
        public boolean isLoading() { return state == LoaderState.LOADING; }
        public boolean isSaving() { return state == LoaderState.SAVING; }
        public boolean isDone() { return state == LoaderState.DONE; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        /** A value that was saved as null comes back as null. */
        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key as well as for a JSON null, so both give null; any
            // other value comes back as a string, for example the number 5 as "5".
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the metadata set on it and one track per entry of the arrays given
     * to setTracks. Cancelled from another thread with cancel.
     */
    public static class PlaylistExpander {
        public String sourceUrl;
        public String description;
        public String thumbnail;
        public String extra;
        public String author;
        public String genre;
        private final String id;
        private final String name;
        /**
         * Empty by default, so a build without setTracks yields a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Only PENDING, LOADING and DONE of PlaylistLoader's states are used here; cancellation is
         * the separate flag.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * files sets the track count, and each other array must be at least as long or build
         * throws ArrayIndexOutOfBoundsException at the first missing index; returns this for
         * chaining.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.LOADING;
            Playlist playlist = new Playlist(id, name);
            playlist.sourceUrl = sourceUrl;
            playlist.description = description;
            playlist.thumbnail = thumbnail;
            playlist.extra = extra;
            playlist.author = author;
            playlist.genre = genre;
            // Checking before each track lets a cancel stop a long build between items; the result
            // is then null, not a partial playlist, and the state stays LOADING.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // DONE is set even if a cancel has just arrived; the final check still returns null in
            // that case.
            state = PlaylistLoader.LoaderState.DONE;
            return isCancelled() ? null : playlist;
        }

        /**
         * Only sets the flag; build notices it at its next check.
         */
        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isRunning() { return state == PlaylistLoader.LoaderState.LOADING; }
        public boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
        public boolean isDone() { return state == PlaylistLoader.LoaderState.DONE; }
    }
}
