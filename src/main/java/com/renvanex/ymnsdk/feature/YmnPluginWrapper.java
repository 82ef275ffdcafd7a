package com.renvanex.ymnsdk.feature;

import android.app.Activity;
import android.content.Context;

import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of every plug-in. The host calls its functions by their @YFunction names and learns each
 * outcome through its ResultListener.
 */
public abstract class YmnPluginWrapper {
    private static final String TAG = "YmnPluginWrapper";

    /**
     * The host's listener: every result a plug-in sends reaches it.
     */
    public interface ResultListener {
        void onResult(YmnPluginWrapper plugin, int code, String message);
    }

    private Context context;
    private ResultListener resultListener;
    private boolean inited;
    private boolean initing;

    public void onInit(Context context) {
        this.context = context;
        AppConfig.setContext(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The activity the plug-in entered with, or null when it got another context.
     */
    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public void setIniting(boolean initing) {
        this.initing = initing;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public void sendResult(int code, String message) {
        Logger.d(TAG, getPluginName() + " result " + code + " " + message);
        if (resultListener != null) {
            resultListener.onResult(this, code, message);
        }
    }

    public void tryRunOnUiThreadOrJustRun(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs the method whose @YFunction name is name and that takes args.length arguments.
     * Throws NoSuchMethodException when the plug-in has no such function.
     */
    public Object callFunction(String name, Object... args) throws NoSuchMethodException, InvocationTargetException {
        for (Method method : getClass().getMethods()) {
            YFunction function = method.getAnnotation(YFunction.class);
            if (function != null && function.name().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(this, args);
                } catch (IllegalAccessException e) {
                    throw new NoSuchMethodException(name + ": " + e.getMessage());
                }
            }
        }
        throw new NoSuchMethodException(getPluginName() + " has no function " + name);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();
}
