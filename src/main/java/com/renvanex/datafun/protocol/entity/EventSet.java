package com.renvanex.datafun.protocol.entity;

import com.renvanex.datafun.entry.DeviceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload batch: the events plus the app and device they are sent with.
 */
public class EventSet {
    public AppInfo app;
    public DeviceContext device;
    public List<EventInfo> events = new ArrayList<>();

    /**
     * Row ids of the events in this batch, in batch order.
     */
    public List<Long> getEventIds() {
        List<Long> ids = new ArrayList<>();
        if (events == null) return ids;
        for (EventInfo info : events) {
            ids.add(info.id);
        }
        return ids;
    }
}
