/*
 * Drives the launcher activity through Robolectric the way a user sees it. Setup builds the
 * activity and waits until its track list shows three rows, the size of the playlist resource
 * arrays. Tapping a row starts a track-info lookup whose results are faked with
 * ShadowMediaMetadataRetriever, keyed by the row's URL. Each test then reads either the text views
 * of the latest dialog or the latest toast.
 */
package id.veldato.orgentunggalterbaru;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher activity as a user meets it: its list, and a tapped track's tags. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The playlist URLs in resource order, which is also row order, so URLS[i] belongs to row i.
     */
    private static final String[] URLS = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
    private final AppHost host = new AppHost();
    private ActivityController<Audioplayer_1600712458_ed059e5a44> controller;
    private Audioplayer_1600712458_ed059e5a44 activity;

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible before anything is
        // checked.
        controller = Robolectric.buildActivity(Audioplayer_1600712458_ed059e5a44.class).setup();
        activity = controller.get();
        // The list fills in asynchronously, so the three rows are waited for rather than expected
        // at once.
        assertTrue(host.runUntil(() -> activity.trackList.getChildCount() == 3));
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        host.shutdown();
    }

    private String row(int i) {
        return ((TextView) activity.trackList.getChildAt(i)).getText().toString();
    }

    private String shown(int id) {
        // Reads from the latest dialog; callers first tap, which waits until a dialog with the
        // info views is showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps the row and runs the app until the lookup has ended. */
    private void tap(int i) throws Exception {
        activity.trackList.getChildAt(i).performClick();
        // Waits for either outcome of the lookup: a toast, or a showing dialog that has the
        // track_path view, which tells the info dialog apart from any other dialog.
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.track_path) != null)));
    }

    @Test
    public void showsThePlaylistAndAfterARestartLoadsItFromTheSavedFile() throws Exception {
        assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), Arrays.asList(row(0), row(1), row(2)));
        // The first activity is destroyed and start() builds a new one, which must find the
        // playlist in the file saved by the first run.
        controller.pause().stop().destroy();

        start();

        assertEquals("Track Three", row(2));
        // FRESH shows the second launch read the saved playlist file.
        assertEquals(LoadStatus.FRESH, Audioplayer_1600712458_ed059e5a44_PlaylistManager.readStatus(activity));
    }

    @Test
    public void tappingATaggedTrackShowsItsTags() throws Exception {
        // The fake metadata is keyed by the URL with empty headers, so it is found only when the
        // lookup opens the source the same way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URLS[0], new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Kopi Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URLS[0], new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fahmi Shahab");

        tap(0);

        // Each field is shown with its label prefix, followed by the tag value.
        assertEquals("Title: Kopi Dangdut", shown(R.id.track_title));
        assertEquals("Artist: Fahmi Shahab", shown(R.id.track_artist));
        assertEquals("Path: " + URLS[0], shown(R.id.track_path));
    }

    @Test
    public void aTrackWithoutTagsShowsOnlyItsTitleAndPathNeverAnEarlierTracksTags() throws Exception {
        // Track 0 gets only an artist, so a leak into track 1 would show up in the artist line.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URLS[0], new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fahmi Shahab");
        tap(0);
        Dialog first = ShadowDialog.getLatestDialog();
        // Dismissed so that the wait in the next tap cannot end on this dialog, which would still
        // be showing.
        first.dismiss();

        tap(1);

        // With no title tag, the row's own title is shown, and the artist line is left empty
        // rather than carrying track 0's artist.
        assertEquals("Title: Track Two", shown(R.id.track_title));
        assertEquals("Artist: ", shown(R.id.track_artist));
        assertEquals("Path: " + URLS[1], shown(R.id.track_path));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheToast() throws Exception {
        // Opening URL 2 makes the retriever throw, which should end in a toast rather than a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URLS[2], new HashMap<>()),
                new IllegalArgumentException("no such source"));

        tap(2);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The exception's message is kept in lastError.
        assertTrue(activity.lastError.contains("no such source"));
    }
}
