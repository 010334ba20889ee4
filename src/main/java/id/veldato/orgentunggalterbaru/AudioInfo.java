package id.veldato.orgentunggalterbaru;

/**
 * The tags of a track beyond its title.
 */
public class AudioInfo {
    public String artist;
    public String album;
    public String genre;
}
