/*
 * Robolectric tests of Datafun's startup and upload path against the local backend: init reads the
 * app's settings, sends a config request and a device report, saves the remote event switches, and
 * queues events that a remote task uploads and then deletes. Each test starts the backend fresh,
 * which clears what it received. Most checks poll TestBackend.received through waitFor, because
 * replies arrive on background threads and on the main looper.
 */
package com.renvanex.datafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvanex.datafun.action.ActionListener;
import com.renvanex.datafun.action.ReportDataAction;
import com.renvanex.datafun.entry.AppContext;
import com.renvanex.datafun.entry.CollectInfoManager;
import com.renvanex.datafun.entry.ConfigContext;
import com.renvanex.datafun.entry.DatafunConfig;
import com.renvanex.datafun.entry.DatafunEntry;
import com.renvanex.datafun.entry.DeviceContext;
import com.renvanex.datafun.entry.DeviceIdSupport;
import com.renvanex.datafun.protocol.ResponseParser;
import com.renvanex.datafun.protocol.entity.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class DatafunTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the remote upload task keeps it from posting events into the next test's
        // freshly cleared backend.
        CollectInfoManager.cancelRemoteTask();
    }

    private static List<JSONObject> deviceReports() {
        return TestBackend.received("/stats/", "device");
    }

    private static List<String> uploadedEids() throws Exception {
        List<String> eids = new ArrayList<>();
        for (JSONObject event : TestBackend.events()) {
            eids.add(event.getString("eid"));
        }
        return eids;
    }

    @Test
    public void initReadsManifestSettingsAndReportsDevice() throws Exception {
        Datafun.init(app);
        TestBackend.waitFor("device report", () -> deviceReports().size() == 1);

        JSONObject report = deviceReports().get(0);
        // After init, URL_HOST is expected to hold the local backend's stats address taken from
        // the app's settings.
        assertEquals("http://127.0.0.1:18733/stats/", DatafunConfig.URL_HOST);
        assertEquals("ymn_demo", report.getJSONObject("app").getString("appId"));
        assertEquals("google_play", report.getJSONObject("app").getString("channelId"));
        // The reported adId must match what AdvertisingIdClient returns for the same context.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), report.getJSONObject("device").getString("adId"));
    }

    @Test
    public void deviceDetailIsReportedOnceAndAgainAfterAFailure() throws Exception {
        // With the backend down the first init's device report fails; the one-second sleep lets
        // that attempt finish before the server returns.
        TestBackend.stop();
        Datafun.init(app);
        Thread.sleep(1000);
        TestBackend.start();
        // A second init after the failed one must send the device report, and exactly once.
        Datafun.init(app);
        TestBackend.waitFor("device report", () -> deviceReports().size() == 1);

        // A third init still sends a config request, the second one the restarted server sees, but
        // must not report the device again.
        Datafun.init(app);
        TestBackend.waitFor("second config request", () -> TestBackend.received("/stats/", "config").size() == 2);
        assertEquals(1, deviceReports().size());
    }

    @Test
    public void remoteConfigIsSavedAndLoadedLocally() throws Exception {
        Datafun.init(app);
        // A ConfigContext built with null arguments gets its switches only from loadLocal, so it
        // shows what init saved on the device.
        final ConfigContext local = new ConfigContext(null, null);
        TestBackend.waitFor("saved config", () -> {
            local.loadLocal(app);
            // Polls until the saved switches turn debug_only off, which marks the remote config as
            // stored.
            return !local.isEventEnable("debug_only");
        });
        assertTrue(local.isEventEnable("request_rewardad"));
        // An event the config does not name is enabled.
        assertTrue(local.isEventEnable("not_configured"));

        // A message that is not the switches keeps the ones in force.
        local.eventsFromMessage("ok");
        assertFalse(local.isEventEnable("debug_only"));
    }

    @Test
    public void eventsAreUploadedDeletedAndKeptWhileTheServerCannotBeReached() throws Exception {
        // As in a new process: no database is open before init.
        Field db = CollectInfoManager.class.getDeclaredField("dbHelper");
        db.setAccessible(true);
        db.set(null, null);
        Map<String, Object> map = new HashMap<>();
        map.put("level", 3);
        // An event logged before init must still be kept and uploaded once init runs.
        Datafun.onEvent("before_init", "x", map);
        Datafun.init(app);
        TestBackend.waitFor("uploaded event", () -> uploadedEids().contains("before_init"));
        // getEventSet returning null means no queued event is left after the upload.
        TestBackend.waitFor("sent events deleted", () -> CollectInfoManager.getEventSet(null, null) == null);
        // The event's map travels as JSON, level keeping its number 3.
        assertEquals(3, TestBackend.events().get(0).getJSONObject("map").getInt("level"));

        // The queue is empty, so the task is stopped; the next event starts it again.
        CollectInfoManager.cancelRemoteTask();
        String host = DatafunConfig.URL_HOST;
        // Points uploads at port 1 of the local host, where no server is listening, so the upload
        // fails and the event stays queued.
        DatafunConfig.URL_HOST = "http://127.0.0.1:1/";
        Datafun.onEvent("offline", null, null);
        Thread.sleep(1000);
        // After a second the failed upload has left offline first in the queue.
        assertEquals("offline", CollectInfoManager.getEventSet(null, null).events.get(0).eid);

        // Restoring the host and logging one more event restarts the task, which must then send
        // both the kept and the new event.
        DatafunConfig.URL_HOST = host;
        Datafun.onEvent("online", null, null);
        TestBackend.waitFor("kept event uploaded", () -> uploadedEids().containsAll(Arrays.asList("offline", "online")));
    }

    @Test
    public void lookUpsGiveRegisteredDeviceIdChannelAndApkPath() throws Exception {
        DatafunEntry entry = new DatafunEntry();
        entry.init(app);
        // The device id is only available after init's background work, hence the wait before
        // comparing.
        TestBackend.waitFor("device id", () -> entry.getDeviceId(app) != null);
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(adId, entry.getDeviceId(app));
        assertEquals("google_play", entry.getChannelId());
        assertEquals(app.getApplicationInfo().sourceDir, AppContext.getApkPath(app));

        // The first registered id stays.
        DeviceContext other = new DeviceContext(app, null);
        other.adId = "another";
        DeviceIdSupport.regist(app, other);
        assertEquals(adId, entry.getDeviceId(app));
    }

    @Test
    public void unreadableOrRefusedAnswersAreFailures() {
        // An HTML body is not JSON; the parser must give a non-zero code rather than throw.
        assertNotEquals(0, ResponseParser.parse("<html>busy</html>".getBytes()).getCode());

        final List<String> failures = new ArrayList<>();
        ReportDataAction action = new ReportDataAction(app);
        action.setListener(new ActionListener() {
            @Override
            public void onSuccess(Response response) {
                fail("no success expected");
            }

            @Override
            public void onFailure(int code, String msg) {
                failures.add(code + " " + msg);
            }
        });
        // Calling onComplete directly skips the network: a null body fails with code 1 and "bytes
        // is null", a parsed code 5 fails with the server's own message.
        action.onComplete(null);
        action.onComplete("{\"code\":5,\"message\":\"denied\"}".getBytes());
        assertEquals(Arrays.asList("1 bytes is null", "5 denied"), failures);
    }
}
