package id.veldato.orgentunggalterbaru;

/**
 * Receives the result of a track info lookup for an audio item.
 */
final class Audioplayer_1600712458_ed059e5a44$16 implements TrackInfoRetriever.Listener {
	
	/** The outer. */
	final Audioplayer_1600712458_ed059e5a44 outer;
	
	/** The audio item. */
	final AudioItem $item;

	/**
	 * Instantiates a new audioplayer_1600712458_ed059e5a44 $16.
	 *
	 * @param paramAudioplayer_1600712458_ed059e5a44 the param audioplayer_1600712458_ed059e5a44
	 * @param paramAudioItem the param audio item
	 */
	Audioplayer_1600712458_ed059e5a44$16(Audioplayer_1600712458_ed059e5a44 paramAudioplayer_1600712458_ed059e5a44, AudioItem paramAudioItem) {
		// Holds the activity and the item the lookup was started for, so the result is applied to
		// that item.
		outer = paramAudioplayer_1600712458_ed059e5a44;
		$item = paramAudioItem;
	}

	/**
	 * Audio track info retrieved.
	 *
	 * @param trackInfo the track info
	 */
	@Override
	public final void onAudioTrackInfoRetrieved(TrackInfo trackInfo) {
		// Delegates to the outer class, which applies the retrieved info to this item.
		Audioplayer_1600712458_ed059e5a44.applyTrackInfo(outer, $item, trackInfo);
	}

	/**
	 * Track info failed.
	 *
	 * @param errorMsg the error msg
	 * @param errorCode the error code
	 */
	@Override
	public final void onTrackInfoFailed(String errorMsg, int errorCode) {
		// Only error codes -3 and -1 are kept in lastError. Any other failure code is dropped
		// without a trace.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastError = errorMsg;
		}
	}
}
