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
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Event queue in SQLite plus the periodic remote task that uploads it. All methods are static
 * and synchronized: the task runs on the scheduler thread, HTTP callbacks on HttpHelper's threads.
 * The task is never run while the lock is held.
 */
public class CollectInfoManager {
    private static final String TAG = "CollectInfoManager";

    private static final long REMOTE_TASK_INTERVAL_SECONDS = 30;
    private static final int EVENT_BATCH_SIZE = 50;

    private static final String DB_NAME = "datafun_events.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    private static final String COL_ID = "id";
    private static final String COL_EID = "eid";
    private static final String COL_EXT = "ext";
    private static final String COL_MAP = "map";
    private static final String COL_TIME = "time";

    private static EventDbHelper dbHelper;
    // Events added before init, stored at init.
    private static final List<EventInfo> pendingEvents = new ArrayList<>();

    private static ScheduledExecutorService scheduler;
    private static Runnable remoteTask;
    private static ScheduledFuture<?> remoteFuture;

    /**
     * Opens the database of this context (a new one on every call), stores pending events, and
     * runs the task at once and then every REMOTE_TASK_INTERVAL_SECONDS.
     */
    public static synchronized void init(Context context, Runnable task) {
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = new EventDbHelper(context);
        for (EventInfo info : pendingEvents) {
            insert(info);
        }
        pendingEvents.clear();
        remoteTask = task;
        stopRemoteTask();
        startRemoteTask(0);
    }

    /**
     * Stores the event, or keeps it in memory until init. Starts the remote task when it is not
     * running.
     */
    public static synchronized void addData(EventInfo info) {
        if (info == null) return;
        if (dbHelper == null) {
            pendingEvents.add(info);
            return;
        }
        insert(info);
        if (remoteFuture == null || remoteFuture.isDone()) {
            startRemoteTask(0);
        }
    }

    /**
     * The oldest stored events, at most EVENT_BATCH_SIZE, or null when none are stored.
     */
    public static synchronized EventSet getEventSet(AppInfo app, DeviceContext device) {
        if (dbHelper == null) return null;
        List<EventInfo> events = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(TABLE_EVENTS,
                    new String[]{COL_ID, COL_EID, COL_EXT, COL_MAP, COL_TIME},
                    null, null, null, null,
                    COL_ID + " ASC", String.valueOf(EVENT_BATCH_SIZE));
            while (cursor.moveToNext()) {
                EventInfo info = new EventInfo();
                info.id = cursor.getLong(0);
                info.eid = cursor.getString(1);
                info.ext = cursor.getString(2);
                info.map = jsonToMap(cursor.getString(3));
                info.time = cursor.getLong(4);
                events.add(info);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "read events failed: " + e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        if (events.isEmpty()) return null;
        EventSet eventSet = new EventSet();
        eventSet.app = app;
        eventSet.device = device;
        eventSet.events = events;
        return eventSet;
    }

    public static synchronized void deleteDataInfos(List<Long> ids) {
        if (ids == null || ids.isEmpty() || dbHelper == null) return;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (Long id : ids) {
                if (id == null) continue;
                db.delete(TABLE_EVENTS, COL_ID + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.w(TAG, "delete events failed: " + e);
        } finally {
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Stops the periodic task; the next addData starts it again.
     */
    public static synchronized void cancelRemoteTask() {
        stopRemoteTask();
    }

    private static void startRemoteTask(long initialDelaySeconds) {
        if (remoteTask == null) return;
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "datafun-remote");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        final Runnable task = remoteTask;
        // An exception escaping the task would stop the schedule for good, so it is only logged.
        remoteFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    Log.w(TAG, "remote task failed: " + e);
                }
            }
        }, initialDelaySeconds, REMOTE_TASK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private static void stopRemoteTask() {
        if (remoteFuture != null) {
            // Not interrupted: the task itself may be the caller.
            remoteFuture.cancel(false);
            remoteFuture = null;
        }
    }

    private static void insert(EventInfo info) {
        ContentValues values = new ContentValues();
        values.put(COL_EID, info.eid);
        values.put(COL_EXT, info.ext);
        values.put(COL_MAP, mapToJson(info.map));
        values.put(COL_TIME, info.time);
        try {
            long id = dbHelper.getWritableDatabase().insert(TABLE_EVENTS, null, values);
            if (id == -1) {
                Log.w(TAG, "store event failed " + info.eid);
            } else {
                info.id = id;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "store event failed " + info.eid + ": " + e);
        }
    }

    private static String mapToJson(Map<String, Object> map) {
        if (map == null) return null;
        try {
            return new JSONObject(map).toString();
        } catch (RuntimeException e) {
            // e.g. a null key; the event is kept without its map
            Log.w(TAG, "bad event map: " + e);
            return null;
        }
    }

    private static Map<String, Object> jsonToMap(String text) {
        if (text == null) return null;
        try {
            JSONObject obj = new JSONObject(text);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = obj.get(key);
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            return map;
        } catch (JSONException e) {
            Log.w(TAG, "bad stored map: " + text);
            return null;
        }
    }

    private static class EventDbHelper extends SQLiteOpenHelper {
        EventDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_EID + " TEXT, "
                    + COL_EXT + " TEXT, "
                    + COL_MAP + " TEXT, "
                    + COL_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
            onCreate(db);
        }
    }
}
