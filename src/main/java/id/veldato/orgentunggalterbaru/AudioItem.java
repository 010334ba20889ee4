package id.veldato.orgentunggalterbaru;

/**
 * One track of a playlist: its file (a path or a URL), title, description and track type.
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
