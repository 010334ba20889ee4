/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome over LocalBroadcastManager. A load reads a file through
 * Playlist.PlaylistLoader, accepts it only if it is young enough, hands it to AudioService and
 * stores it in the static currentPlaylist. Expand and save then work on that stored playlist, and
 * expand rebuilds it from four string-array resources. Each step records a LoadStatus in a field
 * and in private SharedPreferences, so other components can poll it through the static helpers.
 * Cancel requests are caught in onStartCommand on the main thread and reach the worker through
 * volatile fields.
 */
package id.veldato.orgentunggalterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each start intent is queued and handled in order by onHandleIntent, so only one load, expand or
 * save runs at a time in an instance.
 */
public class Audioplayer_1600703832_d9e05cc348_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.action.LOAD";
    /**
     * ACTION_EXPAND needs a playlist already in currentPlaylist, normally from an earlier
     * ACTION_LOAD; without one it ends in ERROR_EXPANDING.
     */
    public static final String ACTION_EXPAND = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.action.EXPAND";
    /**
     * ACTION_SAVE writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.action.SAVE";
    /**
     * ACTION_CANCEL acts in onStartCommand, before the intent waits in the queue, so it can reach
     * work already running on the worker thread.
     */
    public static final String ACTION_CANCEL = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS carries the status name, such as
     * STALE or NOT_FOUND, that explains why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, the file name or the playlist id.
     */
    public static final String BROADCAST_ERROR = "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.broadcast.ERROR";

    // Params
    public static final String EXTRA_STATUS = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.STATUS";
    /**
     * Names the file to load or save; in ACTION_EXPAND it names the file that the expanded
     * playlist is saved to.
     */
    public static final String EXTRA_FILENAME = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with a default of one day (24*60*60*1000 = 86,400,000 ms) when absent; a value of zero
     * or less accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "id.veldato.orgentunggalterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared preference keys
    private static final String KEY_STATUS = "STATUS";

    // The default max. age of a loaded playlist
    private static final long DEF_TTL_MILLISECS = 24 * 60 * 60 * 1000;

    // Current playlist
    private static Playlist currentPlaylist = null;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Current status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Is this loading cancelled?
    private volatile boolean cancelled;

    // Local broadcast manager instance
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1600703832_d9e05cc348_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1600703832_d9e05cc348_PlaylistManager");
    }

    // Prepare an intent for playlist loading
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1600703832_d9e05cc348_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way
        // is used however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Get the action prefix for this class
    public static String getActionPrefix() {
        // Same prefix as the ACTION_ and BROADCAST_ constants, ending in a dot; the EXTRA_
        // constants use a different prefix and do not match it.
        return "id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager.";
    }

    // Returns the playlist that is currently being processed by the service
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives any one service instance and is shared by all of them; it is set
        // after a successful load or expansion.
        return currentPlaylist;
    }

    // Set the playlist that currently being processed by the service
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Load a playlist from the given file
    private Playlist loadPlaylist(String filename, final long maxAgePeriod/* in millisecs */) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The playlist is built only when the loader reports neither cancelled nor done;
                // otherwise no status is set here and null is returned.
                if (!loader.isCancelled() && !loader.isDone()) {
                    long createdAt = loader.loadedAt;
                    long age = now - createdAt;
                    // Example: with maxAgePeriod 86,400,000 and loadedAt 90,000,000 ms before now,
                    // age is 90,000,000, over the limit, so the status is STALE and null is
                    // returned. A negative age, from a loadedAt later than now, is also STALE
                    // unless the limit is zero or less.
                    if (maxAgePeriod <= 0 || (age >=0 && age <= maxAgePeriod)) {
                        playlist = loader.build(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, inside the load, before
                        // onHandleIntent stores and broadcasts it.
                        AudioService.applyPlaylist(playlist);
                    }
                    else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file gets its own status, distinct from read errors, and null is
                // returned so the caller broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ig) {
                ig.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save the playlist to storage
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Wrapping the playlist in a new loader replaces the field, so a cancel now targets
            // the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Update the status
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which is reached only by
                // rejected input or an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, since onHandleIntent and the broadcast helpers use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so the
        // flags set here are volatile to be seen there.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears this flag, so every load and expand request this
                // instance handles afterwards reports cancellation.
                cancelled = true;
                // Cancel any loads, if pending
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted at once so isLoadingOrExpanding reports true to other
                // components during the load.
                setStatus(LoadStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 and skip the age check; others without the
                // extra get the one-day default.
                final long maxAgePeriod = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_TTL_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Fetch the playlist
                    playlist = loadPlaylist(filename, maxAgePeriod);
                }
                else {
                    // An empty or missing filename yields BROADCAST_ERROR, not
                    // PLAYLIST_NOT_LOADED.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived during the load discards any
                // returned playlist and reports CANCELLED_LOADING instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the playlist was loaded successfully, send an intent to that effect
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // broadcast the intent
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                // Otherwise, send the error status
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // broadcast the intent
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist expanded = null;
                    final String playlistId = current.id;
                    // A missing id extra stays 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string turns autoSave off here; a null filename passes this
                    // test and is then rejected by savePlaylist, which reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(expandedPlaylist) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // during setTracks or build.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // Get the files, titles, etc. from the resources
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set the rest of the fields
                                expander.sourceUrl = current.sourceUrl;
                                expander.description = current.description;
                                expander.thumbnail = current.thumbnail;
                                expander.extra = current.extra;
                                // Expand the tracks
                                expanded = expander.setTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during build is caught here even if build returned a playlist,
                    // which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it replaces
                        // currentPlaylist and is broadcast.
                        AudioService.applyExpandedPlaylist(expanded);
                        // If the playlist was expanded successfully, send an intent to that effect
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            // broadcast the intent
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save after expansion, if needed
                        if (autoSave)
                            savePlaylist(expanded, expandedPlaylist);
                        return;
                    }
                    // Reached when resources were null or build returned null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // No playlist has been loaded, so neither a file name nor an id can be
                    // reported.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its input; savePlaylist sets SAVING
                // again before writing.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, so a save issued before any successful load ends in
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * A loader is left alone while status is SAVING, so a save in progress is not marked
     * cancelled; an expander is cancelled if it is running or already done.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the loads
        if (status != LoadStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel the expansion
        if (expander != null && (expander.isRunning() ||
            expander.isDone()))
            expander.cancel();
        super.onDestroy();
    }

    private void setStatus(LoadStatus status) {
        // The field and the preferences are updated together: the field feeds EXTRA_STATUS in
        // broadcasts, and the preferences feed readStatus in other components.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    static LoadStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        LoadStatus status = LoadStatus.UNKNOWN;
        // The file name must match the one in writeStatus.
        SharedPreferences preferences = context.getSharedPreferences("id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // LoadStatus constant.
            status = LoadStatus.valueOf(preferences.getString(KEY_STATUS, status.name()));
        }
        return status;
    }

    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences("id.veldato.orgentunggalterbaru.Audioplayer_1600703832_d9e05cc348.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and a readStatus right after it sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcast the intent
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always included so receivers can tell which step failed; the file name
        // and id are added only when not null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcast the intent
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Is the playlist manager service expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any component without a reference to the
        // running service.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    // Is the playlist manager service loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // LOADING and EXPANDING are set at the start of those requests and stay until a result
        // status replaces them.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    // Is the playlist manager service saving or expanding a playlist?
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // SAVING and EXPANDING are the statuses set at the start of save and expand requests.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
