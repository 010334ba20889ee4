/*
 * Checks how the track grid's span count follows the list's width and the adaptive-columns
 * preference. The screen is 640dp at mdpi, or 640 pixels, so with a base of 2 columns per 320
 * pixels the adaptive count starts at 4. host runs the app's services and main looper between
 * steps and is shut down after each test, along with the activity.
 */
package id.veldato.orgentunggalterbaru;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid's span count, with adaptive columns on and off; base 2 for 320 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class AdaptiveColumnsTest {
    private final AppHost host = new AppHost();
    /**
     * Built in a field, so each test gets a launcher that setup has already created, started and
     * resumed.
     */
    private final ActivityController<Audioplayer_1600712458_ed059e5a44> launcher =
            Robolectric.buildActivity(Audioplayer_1600712458_ed059e5a44.class).setup();
    private final RecyclerView list = launcher.get().trackList;

    @After
    public void stop() {
        launcher.pause().stop().destroy();
        host.shutdown();
    }

    private int spanCount() {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    /** Takes the list off the window and puts it back at another width. */
    private int reattachAt(int width) {
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        // The assertions expect the count to follow this width: 320 pixels give 2 and 960 give 6,
        // that is width / 320 × 2.
        list.layout(0, 0, width, 400);
        parent.addView(list);
        return spanCount();
    }

    @Test
    public void theSameWidthAlwaysGivesTheSameCount() throws Exception {
        assertTrue(host.runUntil(() -> spanCount() == 4));

        assertEquals(2, reattachAt(320));
        assertEquals(6, reattachAt(960));
        // Back at 320 it must drop to 2 again, so the count depends only on the current width, not
        // on earlier ones.
        assertEquals(2, reattachAt(320));
    }

    @Test
    public void untickedInSettingsTheListKeepsItsBaseCount() throws Exception {
        assertTrue(host.runUntil(() -> spanCount() == 4));
        // Settings is opened through the menu, so the test uses the intent the activity itself
        // builds.
        shadowOf(launcher.get()).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is paused and stopped as it would be behind the settings screen, then
        // restarted after that screen closes, so the count is worked out again on return.
        launcher.pause().stop();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        RecyclerView preferences = ((PreferenceFragmentCompat) screen.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        host.runUntil(() -> preferences.getChildCount() > 0);
        TextView title = preferences.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(launcher.get().getString(R.string.adaptive_columns), title.getText().toString());
        // The title must be allowed to wrap past one line.
        assertTrue(title.getMaxLines() > 1);

        // Clicking the first row switches the preference from its adaptive default to off, which
        // the stored value then confirms.
        preferences.getChildAt(0).performClick();
        assertFalse(DisplayUtils.hasAdaptiveColumns(launcher.get()));
        screen.pause().stop().destroy();
        launcher.restart().start().resume();

        // With adaptive columns off, the 640-pixel width no longer matters and the base count of 2
        // holds.
        assertTrue(host.runUntil(() -> spanCount() == 2));
    }
}
