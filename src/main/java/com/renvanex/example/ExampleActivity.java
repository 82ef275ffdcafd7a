/*
 * Shows a host activity wiring Datafun and two plug-ins together. Datafun and both plug-ins are
 * set up in onCreate, and each lifecycle callback is passed on to the plug-ins. Results are
 * printed as they arrive.
 */
package com.renvanex.example;

import android.app.Activity;
import android.os.Bundle;

import com.renvanex.datafun.Datafun;
import com.renvanex.ymnadmob.YmnAdMobInterface;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.googleplay.GooglePlayInterface;

/**
 * Does what a host game does with these parts: starts Datafun, creates the plug-ins, prints
 * each of their results and hands its lifecycle on to them.
 */
public class ExampleActivity extends Activity implements YmnPluginWrapper.ResultListener {
    YmnAdMobInterface adMob;
    GooglePlayInterface googlePlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Datafun.init(this);
        adMob = new YmnAdMobInterface();
        googlePlay = new GooglePlayInterface();
        // The listeners are set before onInit; sendResult drops results while no listener is set,
        // so results sent during init still arrive.
        adMob.setResultListener(this);
        googlePlay.setResultListener(this);
        // Passing the activity lets getActivity return it, and AppConfig keeps the application
        // context.
        adMob.onInit(this);
        googlePlay.onInit(this);
    }

    @Override
    public void onResult(YmnPluginWrapper plugin, int code, String message) {
        System.out.println("result " + plugin.getPluginName() + " " + code + " " + message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adMob.onResume();
        googlePlay.onResume();
    }

    @Override
    protected void onPause() {
        // The plug-ins pause and are destroyed before the activity's own super call, and resume
        // after it.
        adMob.onPause();
        googlePlay.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adMob.onDestroy();
        googlePlay.onDestroy();
        super.onDestroy();
    }
}
