package id.veldato.orgentunggalterbaru;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that Robolectric leaves out: it runs the services that the app
 * starts, one instance per service class, created on its first start and destroyed when it is
 * stopped, or has stopped itself after its last start, and lets the main looper run. Its start
 * (README's start command) starts the app as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * Starts the launcher activity that the manifest names, runs the app until its list shows,
     * and prints the texts that the screen shows.
     */
    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        if (!runUntil(() -> texts(screen, new ArrayList<>(), false).contains("list"))) {
            throw new AssertionError("the list never showed");
        }
        for (String text : texts(screen, new ArrayList<>(), false)) {
            System.out.println(text);
        }
    }

    /** The texts shown in view, a list's rows marked as such. */
    private static List<String> texts(View view, List<String> texts, boolean inList) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((inList ? "  " : "") + ((TextView) view).getText());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            texts.add("list");
            inList = true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts, inList);
            }
        }
        return texts;
    }

    /** Runs the app until done holds, for 20 seconds at most; tells whether it held. */
    public boolean runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            stopFinished();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Destroys every running service, as Android does when the app's process ends. */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        lastStartIds.put(controller.get(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private void stopFinished() {
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(controller.get())) {
                controller.destroy();
                it.remove();
            }
        }
    }
}
