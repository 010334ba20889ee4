package id.veldato.orgentunggalterbaru;

/**
 * Hears the AudioInfo read for a track, or null when there is none.
 */
public interface AudioInfoListener {
    void onAudioInfoRetrieved(AudioInfo audioInfo);
}
