/*
 * Builds UTF-8 JSON request bodies of three kinds. Each body has a type string, an app object and
 * a device object. Event bodies also carry an array with one object per event. JSON errors become
 * IOException, so callers handle a single checked exception.
 */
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

/**
 * Request bodies as UTF-8 JSON: {"type":"device"|"config"|"events", "app":{...}, "device":{...}},
 * and "events":[...] in an events request.
 */
public class RequestFactory {

    /**
     * A device request takes its app from the device context itself.
     */
    public static byte[] create(DeviceContext device) throws IOException {
        return toBytes(base("device", device.app, device));
    }

    /**
     * A config request sends the app and device held by the config context.
     */
    public static byte[] create(ConfigContext config) throws IOException {
        return toBytes(base("config", config.app, config.device));
    }

    public static byte[] create(EventSet eventSet) throws IOException {
        JSONObject root = base("events", eventSet.app, eventSet.device);
        try {
            JSONArray events = new JSONArray();
            for (EventInfo info : eventSet.events) {
                events.put(new JSONObject()
                        .put("id", info.id)
                        .put("eid", info.eid)
                        .put("ext", info.ext)
                        .put("map", info.map == null ? null : new JSONObject(info.map))
                        .put("time", info.time));
            }
            root.put("events", events);
        } catch (JSONException e) {
            // The JSON exception is wrapped so that the three create methods throw only
            // IOException.
            throw new IOException(e);
        }
        return toBytes(root);
    }

    private static JSONObject base(String type, AppInfo app, DeviceContext device) throws IOException {
        try {
            // Null fields are left out the same way; for example, adId is omitted while its lookup
            // has not finished.
            JSONObject root = new JSONObject().put("type", type);
            root.put("app", new JSONObject()
                    .put("pkgName", app.pkgName)
                    .put("verName", app.verName)
                    .put("verCode", app.verCode)
                    .put("appId", app.appId)
                    .put("channelId", app.channelId)
                    .put("sdkVer", app.sdkVer));
            root.put("device", new JSONObject()
                    .put("model", device.model)
                    .put("maker", device.maker)
                    .put("osVersion", device.osVersion)
                    .put("screen", device.screen)
                    .put("language", device.language)
                    .put("androidId", device.androidId)
                    .put("adId", device.adId));
            return root;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] toBytes(JSONObject root) {
        // The charset is given explicitly so the bytes do not depend on the platform default.
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }
}
