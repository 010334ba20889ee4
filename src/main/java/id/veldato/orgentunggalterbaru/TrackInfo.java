package id.veldato.orgentunggalterbaru;

/**
 * The tags read from a track: its title and its AudioInfo.
 */
public class TrackInfo {
    public String title;
    public AudioInfo audioInfo;
}
