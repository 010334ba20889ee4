package id.veldato.orgentunggalterbaru;

/**
 * One entry of an audio cache map: the audio's URL, the file it is downloaded to, its size, its
 * state, and the flag that tells whether the file is cached.
 */
public class CacheItem {
    public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String url;
    public String filePath = "";
    public int size;
    public CacheState state = CacheState.READY;
    public boolean cached;

    public CacheItem(String url) {
        this.url = url;
    }

    /** What a map gives for a URL that it does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
