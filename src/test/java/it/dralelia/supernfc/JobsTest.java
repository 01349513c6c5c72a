/*
 * Drives the app through RunApp against a GecosServer on a free local port, in Robolectric. start
 * hands the server's URL to UpdaterProvider through the gecos.url property. The tests cover
 * sending clockings, a refused token, a run without the updater provider, following a route with a
 * location fix and a proximity broadcast, and posting one clocking directly. Assertions read the
 * server's taken list, notifications, toasts and the last plugin answer.
 */
package it.dralelia.supernfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardarex.phonegap.plugin.backgroundservice.sample.MyService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gecos.GecosServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Passed to the server in start; a test that passes a different string expects every request
     * to be refused.
     */
    private static final String SECRET = "AUTH_SECRET_PLACEHOLDER";
    private static final String MY_SERVICE = MyService.class.getName();

    /**
     * JUnit makes a new test instance for each method, so each test gets its own RunApp.
     */
    private final RunApp run = new RunApp();
    private GecosServer server;

    private void start(String secret) throws Exception {
        // Port 0 lets the system choose a free port, and port() reads back the one it chose.
        server = new GecosServer(0, secret);
        // UpdaterProvider reads this property at query time, so it must be set before the app asks
        // for the URL.
        System.setProperty("gecos.url", "http://localhost:" + server.port() + "/");
        run.start();
    }

    private void exec(String action, String service, Object... arguments) throws Exception {
        // Builds the run-file shape ["exec", action, service, args...]. RunApp.line drops the
        // first two items, so the service class name becomes the plugin's args[0].
        JSONArray line = new JSONArray().put("exec").put(action).put(service);
        for (Object argument : arguments) {
            line.put(argument);
        }
        run.line(line);
    }

    @After
    public void stop() {
        // server is still null in a test that never calls start, such as
        // sendClockingsWithoutUpdater.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void sendClockings() throws Exception {
        start(SECRET);
        // Configuring TimbraService with a clocking list is enough to trigger the send checked
        // below.
        exec("setConfiguration", TimbraService.class.getName(), new JSONObject("{\"lista_timbrate\":{\"badge\":\"0042\"}}"));

        NotificationManager notificationManager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Invio timbrate in corso...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first accepted request must be the time query, made before any clocking.
        assertTrue(server.taken.get(0).startsWith("/service/timeservice "));
        assertEquals("Yeaaah!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendClockingsRefusedToken() throws Exception {
        // The app signs with its own secret, so a different server secret makes the auth check
        // fail with 403.
        start("another secret");
        exec("setConfiguration", TimbraService.class.getName(), new JSONObject("{\"lista_timbrate\":{}}"));

        assertEquals("Errore durante la lettura dell'orario dal server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendClockingsWithoutUpdater() throws Exception {
        // There is no RunApp.start here, so no provider or server exists when the service looks up
        // the URL.
        Robolectric.buildActivity(MainActivity.class).setup();
        TimbraService service = Robolectric.buildService(TimbraService.class).create().get();
        service.setConfig(new JSONObject("{\"lista_timbrate\":{}}"));
        // Waits for the worker, then idles the main looper so the toast it posts back gets shown.
        service.local_worker.get();
        ShadowLooper.idleMainLooper();

        assertEquals("Errore durante la lettura dell'orario dal server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followRoute() throws Exception {
        start(SECRET);
        JSONObject punto = new JSONObject().put("id", 3).put("lat", 45.07).put("lon", 7.68).put("nome", "Ingresso");
        // punti goes in as a JSON string, not an array; id 7 comes back below as percorso_id.
        exec("setConfiguration", MY_SERVICE, new JSONObject().put("punti", new JSONArray().put(punto).toString())
                .put("op", "giro").put("tipo_rilevazione", "gps").put("id", 7));
        // Places the device at the point's own coordinates on every enabled provider.
        run.line(new JSONArray("[\"fix\", 45.07, 7.68]"));
        // Sends the proximity broadcast for point 3.
        run.line(new JSONArray("[\"enter\", 3]"));
        exec("enableTimer", MY_SERVICE, 1000);
        // Advancing the clock by the 1000 ms period lets one timer run happen before getStatus.
        run.line(new JSONArray("[\"wait\", 1000]"));
        exec("getStatus", MY_SERVICE);

        // run.answer holds the last callback result, here from getStatus.
        JSONObject latest = new JSONObject(run.answer.getMessage()).getJSONObject("latestResult");
        JSONObject message = latest.getJSONObject("Message");
        assertEquals(45.07, message.getDouble("lat"), 0);
        assertEquals(7.68, message.getDouble("lon"), 0);
        assertEquals(7, latest.getInt("percorso_id"));
        assertEquals(3, message.getJSONArray("rilevati").getJSONObject(0).getInt("id"));

        exec("stopService", MY_SERVICE);
        // RunApp destroys each stopped service, and the check shows no ProximityIntentReceiver
        // remains registered.
        assertTrue(shadowOf(run.app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof MyService.ProximityIntentReceiver));
        // The null callback is never used, because unknown actions return before args or the
        // callback are touched.
        assertFalse(run.plugin.execute("unknown", new JSONArray().put(MY_SERVICE), null));
    }

    @Test
    public void postClocking() throws Exception {
        start(SECRET);
        final List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // Calls HttpCalls directly; the idle below delivers the handler messages posted to the
        // main looper.
        HttpData data = new HttpCalls(run.app).timbrata(new JSONObject().put("badge", "0042"), handler).get();
        ShadowLooper.idleMainLooper();

        // Exactly one message, with what 0.
        assertEquals(List.of(0), messages);
        assertEquals("0042", data.result.getJSONObject("stored").getString("badge"));
        assertTrue(server.taken.get(0).startsWith("/service/timbrata "));
    }
}
