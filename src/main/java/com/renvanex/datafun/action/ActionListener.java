package com.renvanex.datafun.action;

import com.renvanex.datafun.protocol.entity.Response;

/**
 * Result of one action: onSuccess for server code 0, onFailure otherwise.
 */
public interface ActionListener {
    void onSuccess(Response response);

    void onFailure(int code, String msg);
}
