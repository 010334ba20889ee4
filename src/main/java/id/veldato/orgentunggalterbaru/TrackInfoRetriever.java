package id.veldato.orgentunggalterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever, from a file path or a URL. Blocks: run it on
 * a worker thread.
 */
public class TrackInfoRetriever {
    /** The source could not be opened. */
    static final int ERROR_OPEN = -1;
    /** The source holds no tags. */
    static final int ERROR_NO_TAGS = -2;
    /** Reading the source failed. */
    static final int ERROR_READ = -3;

    public interface Listener {
        void onAudioTrackInfoRetrieved(TrackInfo trackInfo);

        void onTrackInfoFailed(String errorMsg, int errorCode);
    }

    /** Reports the tags of the track at path to the listener; tells whether there were any. */
    static boolean retrieve(String path, Listener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (path.contains("://")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
            } catch (RuntimeException e) {
                listener.onTrackInfoFailed("Cannot open " + path + ": " + e, ERROR_OPEN);
                return false;
            }
            TrackInfo info = new TrackInfo();
            info.audioInfo = new AudioInfo();
            try {
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.audioInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.audioInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.audioInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                listener.onTrackInfoFailed("Cannot read " + path + ": " + e, ERROR_READ);
                return false;
            }
            if (info.title == null && info.audioInfo.artist == null && info.audioInfo.album == null
                    && info.audioInfo.genre == null) {
                listener.onTrackInfoFailed("No tags in " + path, ERROR_NO_TAGS);
                return false;
            }
            listener.onAudioTrackInfoRetrieved(info);
            return true;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
    }
}
