package com.renvanex.datafun.protocol.entity;

import java.util.Map;

/**
 * One event. id is the database row id, set once the event is stored.
 */
public class EventInfo {
    public long id;
    public String eid;
    public String ext;
    public Map<String, Object> map;
    public long time;
}
