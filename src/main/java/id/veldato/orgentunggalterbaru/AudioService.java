package id.veldato.orgentunggalterbaru;

/**
 * What the playback side keeps of the playlists that the playlist managers hand it.
 */
public class AudioService {
    static volatile Playlist playlist;
    static volatile Playlist expandedPlaylist;

    static void applyPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    static void applyExpandedPlaylist(Playlist expanded) {
        expandedPlaylist = expanded;
    }
}
