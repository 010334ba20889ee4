package id.veldato.orgentunggalterbaru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: the app's playlist in a grid, loaded (or, on the first run, expanded and
 * saved) by its playlist manager, and the tags of a tapped track in a dialog.
 */
public class Audioplayer_1600712458_ed059e5a44 extends AppCompatActivity {
    static final String PLAYLIST_FILE = "playlist.json";
    /** Dialog ids: the track info, and the progress shown while it is read. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    String path = "";
    boolean infoLoaded;
    volatile String lastError;
    /** The track whose info is being read. */
    private AudioItem pendingTrack;
    private View trackInfoView;
    private final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1600712458_ed059e5a44_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1600712458_ed059e5a44_PlaylistManager.getCachedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);
        IntentFilter filter = new IntentFilter(Audioplayer_1600712458_ed059e5a44_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1600712458_ed059e5a44_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1600712458_ed059e5a44_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1600712458_ed059e5a44_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /** A new grid at each start works its span count out again, with the settings as they are now. */
    @Override
    protected void onStart() {
        super.onStart();
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** First run: hands the manager the raw playlist and has it expanded from the app's arrays and saved. */
    private void expandPlaylist() {
        Playlist raw = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        raw.description = getString(R.string.playlist_description);
        raw.author = getString(R.string.playlist_author);
        raw.genre = getString(R.string.playlist_genre);
        Audioplayer_1600712458_ed059e5a44_PlaylistManager.setCachedPlaylist(raw);
        startService(new Intent(this, Audioplayer_1600712458_ed059e5a44_PlaylistManager.class)
                .setAction(Audioplayer_1600712458_ed059e5a44_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_FILES_RESID, R.array.playlist_files)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_TITLES_RESID, R.array.playlist_titles)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1600712458_ed059e5a44_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Shows the progress dialog and reads the track's tags on a worker thread. */
    void showTrackInfo(final AudioItem item) {
        resetTrackState(this);
        infoLoaded = false;
        pendingTrack = item;
        showDialog(DIALOG_PROGRESS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TrackInfoRetriever.retrieve(item.path, new TrackInfoCallback(
                        Audioplayer_1600712458_ed059e5a44.this, item))) {
                    runOnUiThread(lastError != null
                            ? new ShowTrackInfoError(Audioplayer_1600712458_ed059e5a44.this)
                            : new ShowWithoutAudioInfo(Audioplayer_1600712458_ed059e5a44.this, item));
                }
            }
        }).start();
    }

    /** A non-empty title read from the tags replaces the item's; the rest goes to the dialog. */
    static void applyTrackInfo(final Audioplayer_1600712458_ed059e5a44 outer, final AudioItem item,
                               final TrackInfo info) {
        if (info.title != null && info.title.length() > 0) {
            item.title = info.title;
        }
        outer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AudioInfoCallback(outer, item).onAudioInfoRetrieved(info.audioInfo);
            }
        });
    }

    /** The lookup has ended: the track is no longer pending. */
    static void clearPendingTrack(Audioplayer_1600712458_ed059e5a44 outer) {
        outer.pendingTrack = null;
    }

    /** Clears the error of the last lookup, so that the next one starts clean. */
    static void resetTrackState(Audioplayer_1600712458_ed059e5a44 outer) {
        outer.lastError = null;
    }

    /** Puts the fields into the track info dialog's views, once it has them. */
    static void updateTrackViews(Audioplayer_1600712458_ed059e5a44 outer) {
        View view = outer.trackInfoView;
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.track_title)).setText(outer.getString(R.string.track_title, outer.title));
        ((TextView) view.findViewById(R.id.track_artist)).setText(outer.getString(R.string.track_artist, outer.artist));
        ((TextView) view.findViewById(R.id.track_album)).setText(outer.getString(R.string.track_album, outer.album));
        ((TextView) view.findViewById(R.id.track_genre)).setText(outer.getString(R.string.track_genre, outer.genre));
        ((TextView) view.findViewById(R.id.track_comment)).setText(outer.getString(R.string.track_comment, outer.comment));
        ((TextView) view.findViewById(R.id.track_path)).setText(outer.getString(R.string.track_path, outer.path));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info,
                    pendingTrack != null ? pendingTrack.title : ""));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
            if (infoLoaded) {
                updateTrackViews(this);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Receives the result of a track info lookup for an audio item.
     */
    static final class TrackInfoCallback implements TrackInfoRetriever.Listener {

        /** The outer. */
        final Audioplayer_1600712458_ed059e5a44 outer;

        /** The audio item. */
        final AudioItem item;

        /**
         * Instantiates a new track info callback.
         *
         * @param outer the activity
         * @param item the audio item
         */
        TrackInfoCallback(Audioplayer_1600712458_ed059e5a44 outer, AudioItem item) {
            // Holds the activity and the item the lookup was started for, so the result is applied to
            // that item.
            this.outer = outer;
            this.item = item;
        }

        /**
         * Audio track info retrieved.
         *
         * @param trackInfo the track info
         */
        @Override
        public final void onAudioTrackInfoRetrieved(TrackInfo trackInfo) {
            // Delegates to the outer class, which applies the retrieved info to this item.
            applyTrackInfo(outer, item, trackInfo);
        }

        /**
         * Track info failed.
         *
         * @param errorMsg the error msg
         * @param errorCode the error code
         */
        @Override
        public final void onTrackInfoFailed(String errorMsg, int errorCode) {
            // Only ERROR_READ and ERROR_OPEN are kept in lastError. Any other failure code is
            // dropped without a trace.
            if (errorCode == TrackInfoRetriever.ERROR_READ || errorCode == TrackInfoRetriever.ERROR_OPEN) {
                outer.lastError = errorMsg;
            }
        }
    }

    /**
     * Shows the track info dialog once the audio info has been retrieved.
     */
    static final class AudioInfoCallback implements AudioInfoListener {

        /** The outer. */
        final Audioplayer_1600712458_ed059e5a44 outer;

        /** The audio item. */
        final AudioItem item;

        /**
         * Instantiates a new audio info callback.
         *
         * @param outer the activity
         * @param item the audio item
         */
        AudioInfoCallback(Audioplayer_1600712458_ed059e5a44 outer, AudioItem item) {
            // The item is captured at creation, so the dialog shows the track that was asked about
            // even if the activity has moved on.
            this.outer = outer;
            this.item = item;
        }

        /**
         * Audio info retrieved.
         *
         * @param audioInfo the audio info, or null
         */
        @Override
        public final void onAudioInfoRetrieved(AudioInfo audioInfo) {
            // The progress dialog is removed before the fields are filled and the track info
            // dialog is shown.
            outer.removeDialog(DIALOG_PROGRESS);
            clearPendingTrack(outer);
            outer.title = item.title;
            if (audioInfo != null) {
                outer.artist = audioInfo.artist;
                outer.album = audioInfo.album;
                outer.genre = audioInfo.genre;
            } else {
                outer.artist = "";
                outer.album = "";
                outer.genre = "";
            }
            outer.comment = "";
            outer.path = item.path;
            // Views are updated before infoLoaded is set and before the dialog is shown.
            updateTrackViews(outer);
            outer.infoLoaded = true;
            resetTrackState(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog without any retrieved audio info.
     */
    static final class ShowWithoutAudioInfo implements Runnable {

        /** The outer. */
        final Audioplayer_1600712458_ed059e5a44 outer;

        /** The audio item. */
        final AudioItem item;

        /**
         * Instantiates a new show without audio info.
         *
         * @param outer the activity
         * @param item the audio item
         */
        ShowWithoutAudioInfo(Audioplayer_1600712458_ed059e5a44 outer, AudioItem item) {
            // Keeps the item so its title and path can be shown without any retrieved metadata.
            this.outer = outer;
            this.item = item;
        }

        /**
         * Run.
         */
        @Override
        public final void run() {
            // Same sequence as the audio-info callback, except that the track state is reset before
            // the fields are set.
            outer.removeDialog(DIALOG_PROGRESS);
            clearPendingTrack(outer);
            resetTrackState(outer);
            outer.title = item.title;
            // All metadata is cleared so nothing from an earlier track remains visible.
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
            outer.comment = "";
            outer.path = item.path;
            updateTrackViews(outer);
            outer.infoLoaded = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Reports that the track info could not be retrieved.
     */
    static final class ShowTrackInfoError implements Runnable {

        /** The outer. */
        final Audioplayer_1600712458_ed059e5a44 outer;

        /**
         * Instantiates a new show track info error.
         *
         * @param outer the activity
         */
        ShowTrackInfoError(Audioplayer_1600712458_ed059e5a44 outer) {
            // Only the activity is needed, since no item data is shown.
            this.outer = outer;
        }

        /**
         * Run.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** One row a track, showing its title; a tap shows its tags. */
    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
