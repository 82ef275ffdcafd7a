package com.renvanex.datafun.action;

/**
 * Raw result of one HTTP request, called on HttpHelper's worker thread.
 */
public interface HttpListener {
    void onComplete(byte[] bytes);

    void onError(int code, String msg);
}
