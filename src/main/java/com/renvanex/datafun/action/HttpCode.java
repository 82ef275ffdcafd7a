package com.renvanex.datafun.action;

/**
 * Marker for the HTTP classes. No codes are defined yet.
 */
public interface HttpCode {
}
