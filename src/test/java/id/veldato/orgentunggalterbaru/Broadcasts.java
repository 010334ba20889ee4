/*
 * Collects every local broadcast whose action is in a given set, so tests can wait on a result and
 * read its extras.
 */
package id.veldato.orgentunggalterbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Tests clear this between steps so that last() cannot match a broadcast from an earlier step.
     */
    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches; one that carries categories must use only
        // DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        // Registered with the app's LocalBroadcastManager, so only local broadcasts are seen and
        // global ones are not.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in arrival order.
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        // Scans from the newest end, so the latest match is returned, or null when none has
        // arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
