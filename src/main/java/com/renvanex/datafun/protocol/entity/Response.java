/*
 * Holds the status code and message parsed from a server reply.
 */
package com.renvanex.datafun.protocol.entity;

/**
 * Server reply. code 0 means success.
 */
public class Response {
    public int code;
    public String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
