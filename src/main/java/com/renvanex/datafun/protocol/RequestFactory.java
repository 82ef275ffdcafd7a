package com.renvanex.datafun.protocol;

import com.renvanex.datafun.entry.ConfigContext;
import com.renvanex.datafun.entry.DeviceContext;
import com.renvanex.datafun.protocol.entity.AppInfo;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds request bodies as UTF-8 JSON:
 * {"type":"device"|"config"|"events", "app":{...}, "device":{...}, "events":[...]}.
 * "events" is only in events requests. Null values are written as JSON null, so every key is
 * always present.
 */
public class RequestFactory {
    private static final String TAG = "RequestFactory";

    public static byte[] create(DeviceContext device) throws IOException {
        return toBytes(base("device", device.app, device));
    }

    public static byte[] create(ConfigContext config) throws IOException {
        return toBytes(base("config", config.app, config.device));
    }

    public static byte[] create(EventSet eventSet) throws IOException {
        JSONObject root = base("events", eventSet.app, eventSet.device);
        try {
            JSONArray events = new JSONArray();
            if (eventSet.events != null) {
                for (EventInfo info : eventSet.events) {
                    JSONObject event = new JSONObject();
                    event.put("id", info.id);
                    event.put("eid", value(info.eid));
                    event.put("ext", value(info.ext));
                    event.put("map", mapToJson(info.map));
                    event.put("time", info.time);
                    events.put(event);
                }
            }
            root.put("events", events);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return toBytes(root);
    }

    private static JSONObject base(String type, AppInfo app, DeviceContext device) throws IOException {
        try {
            JSONObject root = new JSONObject();
            root.put("type", type);
            root.put("app", app == null ? JSONObject.NULL : appToJson(app));
            root.put("device", device == null ? JSONObject.NULL : deviceToJson(device));
            return root;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject appToJson(AppInfo app) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("pkgName", value(app.pkgName));
        obj.put("verName", value(app.verName));
        obj.put("verCode", value(app.verCode));
        obj.put("appId", value(app.appId));
        obj.put("channelId", value(app.channelId));
        obj.put("sdkVer", value(app.sdkVer));
        return obj;
    }

    private static JSONObject deviceToJson(DeviceContext device) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("model", value(device.model));
        obj.put("maker", value(device.maker));
        obj.put("osVersion", value(device.osVersion));
        obj.put("screen", value(device.screen));
        obj.put("language", value(device.language));
        obj.put("androidId", value(device.androidId));
        obj.put("adId", value(device.adId));
        return obj;
    }

    private static Object mapToJson(Map<String, Object> map) throws JSONException {
        if (map == null) return JSONObject.NULL;
        try {
            return new JSONObject(map);
        } catch (RuntimeException e) {
            // e.g. a null key
            throw new JSONException("bad event map: " + e);
        }
    }

    // put() drops a key whose value is null; JSONObject.NULL keeps it.
    private static Object value(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    private static byte[] toBytes(JSONObject root) {
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }
}
