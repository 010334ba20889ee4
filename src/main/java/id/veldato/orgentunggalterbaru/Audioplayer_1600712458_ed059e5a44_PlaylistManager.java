/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, chosen by the intent
 * action, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader, EXPAND rebuilds the static cached playlist with track arrays taken from
 * resources, and SAVE writes the cached playlist to a path. The static cachedPlaylist links these
 * actions, so EXPAND and SAVE need an earlier LOAD or setCachedPlaylist. Each status change is
 * written to SharedPreferences under "STATUS", so static helpers such as isLoading can read
 * progress from any context. CANCEL is acted on in onStartCommand on the main thread, while an
 * earlier intent may still be running.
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

 public class Audioplayer_1600712458_ed059e5a44_PlaylistManager extends IntentService {
   /**
    * Besides prefixing action names, this string names the SharedPreferences file that holds the
    * persisted status; getActionPrefix returns it with a trailing dot.
    */
   private static final String ACTION_PREFIX = "id.veldato.orgentunggalterbaru.Audioplayer_1600712458_ed059e5a44" + ".PlaylistManager";
   private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
   static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
   static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
   private static final String EXTRA_PREFIX = "id.veldato.orgentunggalterbaru.PlaylistManager" + ".extra";
   static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RESID = EXTRA_PREFIX + ".FILES_RES_ID";
   static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + ".TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

   /**
    * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
    * onDestroy read and cancel them on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only CANCEL sets this, and nothing shown clears it, so later LOAD and EXPAND intents handled
    * by the same service instance report cancellation.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * A max age of 0 accepts a saved playlist of any age; without this extra, onHandleIntent falls
    * back to one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600712458_ed059e5a44_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the built playlist only when the load was neither cancelled nor failed and is not too
    * old; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader
    * reports cancelled or failed without throwing, the status stays LOADING as set by the caller.
    * Example: maxAge 86400000 and loadedAt 90000000 ms before time gives age 90000000 > maxAge, so
    * STALE. A negative age, meaning a save time in the future, also counts as stale.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      this.loader = new Playlist.PlaylistLoader();
      LoadStatus loadStatus;
      try {
         // The clock is read before loading, so the age is measured from the start of this call.
         long time = System.currentTimeMillis();
         this.loader.load(this, filename);
         if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
            long age = time - this.loader.loadedAt;
            // A non-positive maximum age accepts any saved playlist
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
               setStatus(LoadStatus.STALE);
               return result;
            }
            result = this.loader.build(this);
            setStatus(LoadStatus.FRESH);
            // Only a fresh playlist reaches AudioService; a stale one is never built.
            AudioService.applyPlaylist(result);
         }
         return result;
      } catch (FileNotFoundException e) {
         loadStatus = LoadStatus.NOT_FOUND;
      } catch (IOException e) {
         e.printStackTrace();
         loadStatus = LoadStatus.ERROR_LOADING;
      }
      setStatus(loadStatus);
      return result;
   }

   /**
    * A missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored
    * string is not a LoadStatus name.
    */
   static LoadStatus readStatus(ContextWrapper contextArg) {
     SharedPreferences preferences = contextArg.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
     return (preferences == null || !preferences.contains("STATUS")
             ? LoadStatus.UNKNOWN : LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name())));
   }
   

   public Audioplayer_1600712458_ed059e5a44_PlaylistManager() {
      super("Audioplayer_1600712458_ed059e5a44_PlaylistManager");
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX + ".";
   }

   /**
    * Static, so the playlist outlives each service instance, which stops itself once its queue is
    * empty. It is written by LOAD, EXPAND and setCachedPlaylist, and read by EXPAND and SAVE.
    */
   private static Playlist cachedPlaylist;

   static void setCachedPlaylist(Playlist playlistArg) {
      cachedPlaylist = playlistArg;
   }

   /**
    * A null playlist or a null or empty path gives ERROR_SAVING and an error broadcast. Otherwise
    * the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if save throws.
    * The loader field is replaced so onDestroy can see it, and onDestroy leaves it alone while the
    * status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String path) {
      if (playlist == null || path == null || "".equals(path)) {
         setStatus(LoadStatus.ERROR_SAVING);
         broadcastError(path, null);
         return;
      }
      setStatus(LoadStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try {
         loader.save(this, path);
         setStatus(LoadStatus.SAVED);
         broadcastPlaylistSaved(path);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(LoadStatus.ERROR_SAVING);
         broadcastError(path, null);
      }
   }

   /**
    * The in-memory copy feeds the status extra of the broadcasts, and the persisted copy feeds
    * readStatus.
    */
   private void setStatus(LoadStatus newStatus) {
      this.status = newStatus;
      this.writeStatus("STATUS", this.status);
   }

   

   private LoadStatus status = LoadStatus.UNKNOWN;

   private void broadcastPlaylistSaved(String path) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * commit rather than apply, so the new value is written before this returns and before any
    * broadcast that follows.
    */
   private void writeStatus(String key, LoadStatus loadStatus) {
      SharedPreferences spref = this.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
      if (spref != null) {
         SharedPreferences.Editor edit = spref.edit();
         if (edit != null) {
            edit.putString(key, loadStatus.name());
            edit.commit();
         }
      }
   }

   /**
    * The current status name lets receivers tell which stage failed; the filename and id are added
    * only when non-null.
    */
   private void broadcastError(String filepath, String playlistID) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filepath != null) {
         intent.putExtra(EXTRA_FILENAME, filepath);
      }
      if (playlistID != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCachedPlaylist() {
      return cachedPlaylist;
   }

   static boolean isExpanding(ContextWrapper ctxWrap) {
      return readStatus(ctxWrap) == LoadStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading too, since expansion rebuilds the playlist the load produced.
    */
   static boolean isLoading(ContextWrapper ctxWrap) {
      LoadStatus current = readStatus(ctxWrap);
      return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as saving, because an expansion may end by saving the expanded
    * playlist.
    */
   static boolean isBusySaving(ContextWrapper ctxWrap) {
      LoadStatus current = readStatus(ctxWrap);
      return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
   }
   
   
   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader is not marked cancelled while a save is running, so a save under way is not
    * abandoned; a running or pending expander is always cancelled.
    */
   @Override
   public void onDestroy() {
      if (this.status != LoadStatus.SAVING) {
         if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Set before the filename check, so readers see the service as busy from the start.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent; createLoadIntent always sets 0.
            long fileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(LoadStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist newCachedPlaylist = loadPlaylist(filename, fileAge);
            // Checked after the load because CANCEL can arrive on the main thread during it;
            // cancellation wins over any result.
            if (cancelled
                  || (this.loader != null && this.loader.isCancelled())
                  || (this.expander != null && this.expander.isCancelled())) {
               setStatus(LoadStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (newCachedPlaylist != null) {
               if (newCachedPlaylist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The cache is updated before the broadcast, so a receiver that calls
                  // getCachedPlaylist sees the new playlist.
                  cachedPlaylist = newCachedPlaylist;
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newCachedPlaylist.id);
                  this.localBroadcastManager.sendBroadcast(loadedIntent);
               }
               return;
            }
            // The status extra, e.g. STALE or NOT_FOUND, tells receivers why nothing was loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }

         if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Without a cached playlist, control skips to the end of this branch: ERROR_EXPANDING
            // with neither filename nor id.
            Playlist rawPlaylist = cachedPlaylist;
            if (rawPlaylist != null) {
               Playlist expandedPlaylist = null;
               boolean savePlaylist = false;
               String originalPlaylistID = rawPlaylist.id;
               int fileResID;
               int titleResID;
               int descResID;
               int trackTypeResID;
               // Callers must supply all four array IDs, because Resources.getStringArray throws
               // Resources.NotFoundException for an ID that does not exist.
               fileResID = intent.getIntExtra(EXTRA_FILES_RESID, 0);
               titleResID = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
               descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
               trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
               String saveFilepath = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag; a null path passes this test, but savePlaylist then
               // reports ERROR_SAVING.
               if (!"".equals(saveFilepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  savePlaylist = true;
               }
               if (cancelled) {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, rawPlaylist.id);
                  return;
               } else {
                  Resources res = this.getResources();
                  if (res != null) {
                     // The expanded playlist keeps the raw playlist's id, name and metadata and
                     // gets its tracks from the four resource arrays.
                     this.expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                     if (this.expander != null) {
                        String[] filenames = res.getStringArray(fileResID);
                        String[] titles = res.getStringArray(titleResID);
                        String[] descs = res.getStringArray(descResID);
                        String[] trackTypes = res.getStringArray(trackTypeResID);
                        this.expander.description = rawPlaylist.description;
                        this.expander.thumbnail = rawPlaylist.thumbnail;
                        this.expander.author = rawPlaylist.author;
                        this.expander.genre = rawPlaylist.genre;
                        expandedPlaylist = this.expander.setTracks(filenames, titles, descs, trackTypes).build();
                     }
                  }
               }

               // CANCEL may have arrived while the tracks were being built.
               if (this.expander != null && this.expander.isCancelled()) {
                  setStatus(LoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistID);
                  return;
               }

               if (expandedPlaylist != null) {
                  setStatus(LoadStatus.EXPANDED);
                  // AudioService gets the playlist before the cache and broadcast are updated.
                  AudioService.applyExpandedPlaylist(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     cachedPlaylist = expandedPlaylist;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     this.localBroadcastManager.sendBroadcast(expandedIntent);
                  }
                  // Runs after the expanded broadcast, so receivers see EXPANDED first and then a
                  // saved or error broadcast; the status ends as SAVED or ERROR_SAVING.
                  if (savePlaylist) {
                     this.savePlaylist(expandedPlaylist, saveFilepath);
                  }
               } else {
                  setStatus(LoadStatus.ERROR_EXPANDING);
                  broadcastError(null, originalPlaylistID);
               }
               return;
            }
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            String filepath = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = cachedPlaylist;
            savePlaylist(playlist, filepath);
            return;
         }

         if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
            return;
         }
         return;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
               this.expander.cancel();
            }
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
 }
