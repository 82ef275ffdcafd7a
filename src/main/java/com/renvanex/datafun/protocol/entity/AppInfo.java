package com.renvanex.datafun.protocol.entity;

/**
 * App fields sent with every request. AppContext fills them.
 */
public class AppInfo {
    public String pkgName;
    public String verName;
    public String verCode;
    public String appId;
    public String channelId;
    public String sdkVer;

    public String getChannelId() {
        return channelId;
    }
}
