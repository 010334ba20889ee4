package id.veldato.orgentunggalterbaru;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1600712458_ed059e5a44$19 implements Runnable {
	
	/** The outer. */
	final Audioplayer_1600712458_ed059e5a44 outer;

	/**
	 * Instantiates a new audioplayer_1600712458_ed059e5a44 $19.
	 *
	 * @param paramAudioplayer_1600712458_ed059e5a44 the param audioplayer_1600712458_ed059e5a44
	 */
	Audioplayer_1600712458_ed059e5a44$19(Audioplayer_1600712458_ed059e5a44 paramAudioplayer_1600712458_ed059e5a44) {
		// Only the activity is needed, since no item data is shown.
		outer = paramAudioplayer_1600712458_ed059e5a44;
	}

	/**
	 * Run.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
