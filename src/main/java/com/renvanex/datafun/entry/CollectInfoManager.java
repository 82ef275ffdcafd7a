/*
 * Buffers events in a SQLite table and runs a periodic upload task that the caller supplies.
 * Events added before init wait in an in-memory list and are written at init. After that, addData
 * writes each row and restarts the schedule if it was cancelled. getEventSet reads rows oldest
 * first and deleteDataInfos removes them by id. All public methods are synchronized on the class,
 * and they share the helper, the pending list and the current future.
 */
package com.renvanex.datafun.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvanex.datafun.protocol.entity.AppInfo;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Event queue in SQLite and the periodic remote task that uploads it. Synchronized: the task runs
 * on the scheduler thread, HTTP callbacks on HttpHelper's threads.
 */
public class CollectInfoManager {
    private static final String TAG = "CollectInfoManager";
    /**
     * This is the gap between the end of one run and the start of the next, because the task is
     * scheduled with fixed delay; the first run starts with no delay.
     */
    private static final long REMOTE_TASK_INTERVAL_SECONDS = 30;
    /**
     * This is the query LIMIT, so 120 stored rows come out as batches of 50, 50 and 20 when each
     * batch is deleted before the next read.
     */
    private static final int EVENT_BATCH_SIZE = 50;
    private static final String TABLE = "events";

    private static SQLiteOpenHelper dbHelper;
    // Events added before init, stored at init.
    private static final List<EventInfo> pendingEvents = new ArrayList<>();
    /**
     * One thread, so two runs of the task never overlap.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static Runnable remoteTask;
    private static ScheduledFuture<?> remoteFuture;

    /**
     * Opens the database, stores pending events, and runs the task at once and then at a fixed
     * interval.
     */
    public static synchronized void init(Context context, Runnable task) {
        // onCreate runs the first time the database file is opened for reading or writing, not
        // here.
        dbHelper = new SQLiteOpenHelper(context, "datafun_events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reuses a deleted id, so ordering by id
                // gives insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT, ext TEXT, map TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Pending events are written in arrival order, so they get lower ids than any event added
        // after init.
        for (EventInfo info : pendingEvents) {
            insert(info);
        }
        // Cleared so that a second init does not store the same events twice.
        pendingEvents.clear();
        remoteTask = task;
        // Cancelling first means a repeated init leaves one schedule running, not two.
        cancelRemoteTask();
        startRemoteTask();
    }

    /**
     * Stores the event, or keeps it until init, and starts the remote task when it is not running.
     */
    public static synchronized void addData(EventInfo info) {
        // A null helper means init has not run yet.
        if (dbHelper == null) {
            pendingEvents.add(info);
            return;
        }
        insert(info);
        // The future is null only before the first start or after cancelRemoteTask, so adding an
        // event restarts the schedule with an immediate run.
        if (remoteFuture == null) {
            startRemoteTask();
        }
    }

    /**
     * The oldest stored events, at most EVENT_BATCH_SIZE, or null when none are stored.
     */
    public static synchronized EventSet getEventSet(AppInfo app, DeviceContext device) {
        List<EventInfo> events = new ArrayList<>();
        // Oldest rows first, with EVENT_BATCH_SIZE passed as the row limit.
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, new String[]{"id", "eid", "ext", "map", "time"},
                null, null, null, null, "id ASC", String.valueOf(EVENT_BATCH_SIZE));
        try {
            while (cursor.moveToNext()) {
                EventInfo info = new EventInfo();
                info.id = cursor.getLong(0);
                info.eid = cursor.getString(1);
                info.ext = cursor.getString(2);
                // Nested values come back as the JSON library's own types, not as Map or List.
                info.map = jsonToMap(cursor.getString(3));
                info.time = cursor.getLong(4);
                events.add(info);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        // Null instead of an empty set tells the caller there is nothing to send.
        if (events.isEmpty()) return null;
        EventSet eventSet = new EventSet();
        eventSet.app = app;
        eventSet.device = device;
        eventSet.events = events;
        return eventSet;
    }

    public static synchronized void deleteDataInfos(List<Long> ids) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The deletes are committed together or not at all; an id with no row simply deletes
        // nothing.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stops the periodic task; the next addData starts it again.
     */
    public static synchronized void cancelRemoteTask() {
        if (remoteFuture != null) {
            // Not interrupted: the task itself may be the caller.
            remoteFuture.cancel(false);
            // Cleared so that addData sees the task as stopped.
            remoteFuture = null;
        }
    }

    private static void startRemoteTask() {
        // The task is copied when the schedule starts, so a task set later is used only after the
        // next start.
        final Runnable task = remoteTask;
        remoteFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception escaping the task would end the schedule for good.
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.w(TAG, "remote task failed: " + e);
                }
            }
        }, 0, REMOTE_TASK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private static void insert(EventInfo info) {
        ContentValues values = new ContentValues();
        values.put("eid", info.eid);
        values.put("ext", info.ext);
        // A null map is stored as SQL NULL and read back as null; an empty map is stored as "{}"
        // and read back as an empty map.
        values.put("map", info.map == null ? null : new JSONObject(info.map).toString());
        values.put("time", info.time);
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the event's id.
        info.id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    private static Map<String, Object> jsonToMap(String text) {
        if (text == null) return null;
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(text);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.get(key));
            }
        } catch (JSONException e) {
            // Text that does not parse gives an empty map, not null.
            Log.w(TAG, "bad stored map: " + text);
        }
        return map;
    }
}
