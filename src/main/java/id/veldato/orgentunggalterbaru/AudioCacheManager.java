package id.veldato.orgentunggalterbaru;

/**
 * What a bound client can do with the audio cache: AudioCacheService, handed out by its
 * LocalBinder.
 */
public interface AudioCacheManager {
    /** Hears each state change of an entry of the current map. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    /** The bound client's listener, or null to stop listening. */
    void setStatusListener(StatusListener listener);

    void setCurrentFile(String filename);

    void setItemSize(String url, int size);

    void setItemSizeAndState(String url, int size, CacheItem.CacheState state);

    void setItemState(String url, CacheItem.CacheState state);

    void setItemFlag(String url, boolean value);

    boolean downloadDefault(String url);

    void requestMerge(String filename);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    String getCacheDirectory();

    boolean isCached(String url);

    boolean isBusy(String url);

    CacheItem getItem(String url);

    String getFilePath(String url);

    String getFileUrl(String filePath);
}
