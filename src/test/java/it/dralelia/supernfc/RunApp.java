/*
 * Builds the app under Robolectric and replays commands. start sets up the activity, takes the
 * BackgroundService plugin from its web view and registers service instances the plugin can bind
 * to. line runs one command, then settles the main looper, any TimbraService worker and stopped
 * services, and prints new toasts and notifications. JobsTest calls start and line directly.
 */
package it.dralelia.supernfc;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.gardarex.phonegap.plugin.backgroundservice.BackgroundService;
import com.gardarex.phonegap.plugin.backgroundservice.sample.MyService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import updater.UpdaterProvider;

/**
 * The app's run with its stand-ins, outside the test suite: does Android's and the page's part and
 * reads the file named by the system property run.file, one JSON array a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * Prefix of the proximity broadcast action; "enter" appends the point id to it.
     */
    static final String PROX_ALERT_INTENT = "com.gardarex.phonegap.plugin.backgroundservice.sample.MyService.ProximityIntentReceiver";

    Application app;
    CordovaPlugin plugin;
    /**
     * Keyed by class name, the same string exec passes as args[0], so a stopped-service intent
     * maps back to its controller.
     */
    final Map<String, ServiceController<? extends BackgroundService>> services = new HashMap<>();
    /**
     * Overwritten by every exec callback, so it holds only the most recent answer.
     */
    PluginResult answer;
    /**
     * Count of toasts already printed, so each toast is printed only once.
     */
    private int toasts = 0;
    private final Set<Notification> notifications = new HashSet<>();

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("run.file")))) {
            // Blank lines are skipped; every other line must parse as a JSON array.
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line);
                line(new JSONArray(line));
            }
        }
    }

    void start() {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so the app can query it during startup.
        Robolectric.setupContentProvider(UpdaterProvider.class, UpdaterProvider.AUTHORITY);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = activity.findViewById(100);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        plugin = webView.getCordovaWebView().getPluginManager().getPlugin("BackgroundService");
        bindable(TimbraService.class);
        bindable(MyService.class);
    }

    private void bindable(Class<? extends BackgroundService> cls) {
        ServiceController<? extends BackgroundService> controller = Robolectric.buildService(cls).create();
        services.put(cls.getName(), controller);
        // Robolectric answers a bindService for Intent(app, cls) with this controller's binder.
        // The plugin therefore works on the same instances kept in services, not on new ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, cls), new ComponentName(app, cls), controller.get().onBind(null));
    }

    void line(JSONArray cmd) throws Exception {
        switch (cmd.getString(0)) {
            case "exec":
                JSONArray args = new JSONArray();
                // Skips "exec" and the action name; the service name and any arguments stay in
                // order.
                for (int i = 2; i < cmd.length(); i++) {
                    args.put(cmd.get(i));
                }
                boolean known = plugin.execute(cmd.getString(1), args, new CallbackContext("run", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answer = result;
                        System.out.println("answer: " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                    }
                });
                if (!known) {
                    System.out.println("answer: false");
                }
                break;
            case "fix":
                LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers receive the simulated location.
                for (String provider : locationManager.getProviders(true)) {
                    Location location = new Location(provider);
                    location.setLatitude(cmd.getDouble(1));
                    location.setLongitude(cmd.getDouble(2));
                    shadowOf(locationManager).simulateLocation(location);
                }
                break;
            case "enter":
                // Point id 3 gives the action PROX_ALERT_INTENT + "3", with 3 also put as the id
                // extra.
                app.sendBroadcast(new Intent(PROX_ALERT_INTENT + cmd.getInt(1)).putExtra("id", cmd.getInt(1)));
                break;
            case "wait":
                // Advances the main looper's clock by the given ms and runs the tasks that fall
                // due, such as timer runs.
                ShadowLooper.idleMainLooper(cmd.getLong(1), TimeUnit.MILLISECONDS);
                break;
        }
        // Runs whatever is due now after every command, including results posted back to the main
        // thread.
        ShadowLooper.idleMainLooper();
        // When TimbraService has a worker, waiting for it and idling again delivers its results in
        // this same step.
        HttpWorker worker = ((TimbraService) services.get(TimbraService.class.getName()).get()).local_worker;
        if (worker != null) {
            worker.get();
            ShadowLooper.idleMainLooper();
        }
        Intent stopped;
        // Destroying the controller of each stopped service runs its onDestroy, as a real
        // stopService would.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            services.get(stopped.getComponent().getClassName()).destroy();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // add returns false for a notification already seen, so each one is printed once.
            if (notifications.add(notification)) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
