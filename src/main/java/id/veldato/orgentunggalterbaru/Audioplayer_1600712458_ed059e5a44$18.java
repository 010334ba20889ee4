package id.veldato.orgentunggalterbaru;

/**
 * Shows the track info dialog without any retrieved audio info.
 */
final class Audioplayer_1600712458_ed059e5a44$18 implements Runnable {
	
	/** The outer. */
	final Audioplayer_1600712458_ed059e5a44 outer;
	
	/** The audio item. */
	final AudioItem $item;

	/**
	 * Instantiates a new audioplayer_1600712458_ed059e5a44 $18.
	 *
	 * @param paramAudioplayer_1600712458_ed059e5a44 the param audioplayer_1600712458_ed059e5a44
	 * @param paramAudioItem the param audio item
	 */
	Audioplayer_1600712458_ed059e5a44$18(Audioplayer_1600712458_ed059e5a44 paramAudioplayer_1600712458_ed059e5a44, AudioItem paramAudioItem) {
		// Keeps the item so its title and path can be shown without any retrieved metadata.
		outer = paramAudioplayer_1600712458_ed059e5a44;
		$item = paramAudioItem;
	}

	/**
	 * Run.
	 */
	@Override
	public final void run() {
		// Same sequence as the audio-info callback, except that the track state is reset before
		// the fields are set.
		outer.removeDialog(3);
		Audioplayer_1600712458_ed059e5a44.clearPendingTrack(outer);
		Audioplayer_1600712458_ed059e5a44.resetTrackState(outer);
		outer.title = $item.title;
		// All metadata is cleared so nothing from an earlier track remains visible.
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.path = $item.path;
		Audioplayer_1600712458_ed059e5a44.updateTrackViews(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
