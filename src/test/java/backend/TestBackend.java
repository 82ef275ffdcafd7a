package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The tests' side of the replacement backend: starts it in the test JVM, empties it, sets it
 * to paid, and reads what it received.
 */
public class TestBackend {
    public static void start() throws IOException {
        BackendServer.start(BackendServer.defaultPort());
        synchronized (BackendServer.received) {
            BackendServer.received.clear();
        }
        BackendServer.paid = false;
    }

    public static void stop() {
        BackendServer.stop();
    }

    public static void setPaid(boolean paid) {
        BackendServer.paid = paid;
    }

    /**
     * The bodies received on path, of the given "type" unless type is null.
     */
    public static List<JSONObject> received(String path, String type) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (BackendServer.received) {
            for (JSONObject body : BackendServer.received) {
                if (body.optString("path").equals(path) && (type == null || type.equals(body.optString("type")))) {
                    list.add(body);
                }
            }
        }
        return list;
    }

    /**
     * The events of every batch the stats server received.
     */
    public static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : received("/stats/", "events")) {
            JSONArray list = batch.getJSONArray("events");
            for (int i = 0; i < list.length(); i++) {
                events.add(list.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * Runs the main looper until condition holds; fails after 10 s.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
