package id.veldato.orgentunggalterbaru;

/**
 * Shows the track info dialog once the audio info has been retrieved.
 */
final class Audioplayer_1600712458_ed059e5a44$17 implements AudioInfoListener {
	
	/** The outer. */
	final Audioplayer_1600712458_ed059e5a44 outer;
	
	/** The audio item. */
	final AudioItem $item;

	/**
	 * Instantiates a new audioplayer_1600712458_ed059e5a44 $17.
	 *
	 * @param paramAudioplayer_1600712458_ed059e5a44 the param audioplayer_1600712458_ed059e5a44
	 * @param paramAudioItem the param audio item
	 */
	Audioplayer_1600712458_ed059e5a44$17(
			Audioplayer_1600712458_ed059e5a44 paramAudioplayer_1600712458_ed059e5a44,
			AudioItem paramAudioItem) {
		// The item is captured at creation, so the dialog shows the track that was asked about
		// even if the activity has moved on.
		outer = paramAudioplayer_1600712458_ed059e5a44;
		$item = paramAudioItem;
	}

	/**
	 * Audio info retrieved.
	 *
	 * @param audioInfo the audio info, or null
	 */
	@Override
	public final void onAudioInfoRetrieved(AudioInfo audioInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1600712458_ed059e5a44.clearPendingTrack(outer);
		outer.title = $item.title;
		if (audioInfo != null) {
			outer.artist = audioInfo.artist;
			outer.album = audioInfo.album;
			outer.genre = audioInfo.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.comment = "";
		outer.path = $item.path;
		// Views are updated before infoLoaded is set and before dialog 2 is shown.
		Audioplayer_1600712458_ed059e5a44.updateTrackViews(outer);
		outer.infoLoaded = true;
		Audioplayer_1600712458_ed059e5a44.resetTrackState(outer);
		outer.showDialog(2);
	}
}
