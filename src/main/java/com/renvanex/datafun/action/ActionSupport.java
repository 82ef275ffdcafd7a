/*
 * Runs one request and turns its result into success or failure callbacks. A subclass supplies the
 * URL. The caller sets the body and an optional listener, and actionStart hands them to an
 * HttpHelper, which posts on a background thread. The helper calls back into onComplete or
 * onError. Each outcome goes first to the external listener and then to the subclass's own
 * onSuccess or onFailure, both on that worker thread.
 */
package com.renvanex.datafun.action;

import android.content.Context;

import com.renvanex.datafun.protocol.ResponseParser;
import com.renvanex.datafun.protocol.entity.Response;

public abstract class ActionSupport implements ActionListener, HttpCode, HttpListener {
    private ActionListener listener;
    private HttpHelper httpHelper;
    /**
     * Request body written by the helper; set it before calling actionStart.
     */
    private byte[] postData;

    public ActionSupport(Context context) {
        httpHelper = new HttpHelper(context);
    }

    public void setPostData(byte[] bytes) {
        this.postData = bytes;
    }

    public void setListener(ActionListener actionListener) {
        this.listener = actionListener;
    }

    public void actionStart() {
        doRequest();
    }

    private void doRequest() {
        httpHelper.createHttpRequest(getUrl(), postData, this);
    }

    abstract String getUrl();

    @Override
    public final void onComplete(byte[] bytes) {
        // A null body from the helper is reported as failure code 1 with a fixed message.
        if (bytes == null) {
            if (listener != null) {
                listener.onFailure(1, "bytes is null");
            }
            onFailure(1, "bytes is null");
        } else {
            Response response = ResponseParser.parse(bytes);
            int code = response.getCode();
            // Code 0 in the parsed response means success; any other code is passed on together
            // with the response's message.
            if (code == 0) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
                onSuccess(response);
            } else {
                String msg = response.getMessage();
                if (listener != null) {
                    listener.onFailure(code, msg);
                }
                onFailure(code, msg);
            }
        }

    }

    @Override
    public final void onError(int code, String msg) {
        if (listener != null) {
            listener.onFailure(code, msg);
        }

        onFailure(code, msg);
    }

}
