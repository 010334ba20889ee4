/*
 * Holds cache entries by URL in an access-ordered LinkedHashMap capped at size. Setters create a
 * missing entry through item(), and every insertion runs evict(), which drops the least recently
 * touched entries and deletes their files. Lookups of a missing URL return a fresh, unstored empty
 * CacheItem, and even reads refresh an entry's recency. save and load turn the entries into a JSON
 * array in the app's private files and back.
 */
package id.veldato.orgentunggalterbaru;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by audio URL, at most size of them. Adding one past that drops the least
 * recently used entry and deletes its cached file, reporting that to deleteListener. Every state
 * change is reported to statusListener. Saved to and loaded from the app's private files as JSON.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String url, String filePath, boolean success);
    }

    /**
     * With size 0, any entry item() adds is evicted at once, so this map never keeps an entry and
     * every lookup returns an empty item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheManager.StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;
    private final int size;
    /**
     * The true flag orders by access, so get and put move an entry to the end and iteration starts
     * at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * A missing URL yields an empty item in state READY, so it is not busy.
     */
    public synchronized boolean isBusy(String url) {
        CacheItem.CacheState state = getState(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    /**
     * empty() builds a new object each call, so changing it never affects the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public synchronized void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    /** The folder for downloaded audio. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "id.veldato.orgentunggalterbaru/audio").getPath();
    }

    /** A file in the folder named from the URL, keeping its extension. */
    public String getTempFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).split("[?#]")[0];
        int dot = name.lastIndexOf('.');
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(getDirectory(), String.format("%032x", new BigInteger(1, digest))
                    + (dot >= 0 ? name.substring(dot) : "")).getPath();
        } catch (NoSuchAlgorithmException | IOException e) {
            // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException, so both
            // checked failures are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The URL whose entry has this file, or "". */
    public synchronized String getFileUrl(String filePath) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(filePath)) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * The listener fires only on a real change, and it is called while this map's lock is held.
     * Reading the volatile field once keeps a null set between the check and the call from being
     * dereferenced.
     */
    public synchronized void setItemState(String url, CacheItem.CacheState state) {
        CacheItem item = item(url);
        if (item.state != state) {
            item.state = state;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    }

    public synchronized void setItemFlag(String url, boolean cached) {
        item(url).cached = cached;
    }

    public synchronized void setItemSize(String url, int size) {
        item(url).size = size;
    }

    /**
     * Both steps run under one hold of the lock, so no other thread sees the new size without the
     * new state.
     */
    public synchronized void setItemSizeAndState(String url, int size, CacheItem.CacheState state) {
        setItemSize(url, size);
        setItemState(url, state);
    }

    /** Puts the other map's entries in, replacing those with the same URL. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is held only while its snapshot is copied, and this map's lock is
        // taken per entry, so the two are never held together. The same CacheItem objects end up
        // shared by both maps. Example: with size 2, an empty map and other holding A, B, C,
        // merging evicts A.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                items.put(item.url, item);
                evict();
            }
        }
    }

    /**
     * The snapshot lets the JSON be built without holding the lock. MODE_PRIVATE replaces any
     * earlier file.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (CacheItem item : snapshot()) {
                json.put(new JSONObject().put("url", item.url).put("filePath", item.filePath)
                        .put("size", item.size).put("state", item.state.name()).put("cached", item.cached));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** The map saved under filename; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename, int size) throws IOException {
        try {
            JSONArray json = new JSONArray(Playlist.readText(context, filename));
            // The new map has no deleteListener. Entries go in through item() in file order, so if
            // the file holds more than size, the earliest are evicted and their cached files
            // deleted as it reads.
            AudioCacheMap map = new AudioCacheMap(size, null);
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = map.item(entry.getString("url"));
                item.filePath = entry.getString("filePath");
                item.size = entry.getInt("size");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.cached = entry.getBoolean("cached");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copying under the lock lets callers iterate without it and without
     * ConcurrentModificationException.
     */
    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    /** The entry of the URL, added if missing. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            evict();
        }
        return item;
    }

    private void evict() {
        while (items.size() > size) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem item = eldest.getValue();
            // An entry that was never cached, or that has no path, is dropped without touching the
            // disk or the listener. File deletion and the listener call run under the caller's
            // lock.
            if (item.cached && item.filePath.length() > 0) {
                boolean deleted = new File(item.filePath).delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(item.url, item.filePath, deleted);
                }
            }
        }
    }
}
