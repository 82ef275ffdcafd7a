/*
 * Starts the SDK and reports to the server. init sets config and app info synchronously, then
 * waits for DeviceContext to finish. Its callback registers the device id, loads the cached remote
 * config, and sends the one-time device report and a config request. It then starts
 * CollectInfoManager with a task that uploads stored events. onEvent only stores events locally,
 * and the upload happens when that task runs.
 */
package com.renvanex.datafun.entry;

import android.content.Context;
import android.util.Log;

import com.renvanex.datafun.action.ActionListener;
import com.renvanex.datafun.action.ReportDataAction;
import com.renvanex.datafun.protocol.RequestFactory;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.datafun.protocol.entity.EventSet;
import com.renvanex.datafun.protocol.entity.Response;

import java.io.IOException;
import java.util.Map;

public class DatafunEntry {
    private static final String TAG = "DatafunEntry";
    AppContext appContext;
    DeviceContext deviceContext;
    ConfigContext remoteConfig;
    /**
     * Guards against overlapping uploads: set just before an event upload starts and cleared by
     * either result callback.
     */
    boolean onReportEvents;

    public void init(final Context context) {
        DatafunConfig.init(context);
        appContext = new AppContext(context);
        deviceContext = new DeviceContext(context,new DeviceContext.DeviceContextFinishedListener() {
            @Override
            public void onDeviceContextFinishedListener() {
                Log.v(TAG,"adid = "+deviceContext.adId);
                DeviceIdSupport.regist(context,deviceContext);
                // remoteConfig is created only here, so it stays null until the device context has
                // finished.
                remoteConfig = new ConfigContext(appContext,deviceContext);
                remoteConfig.loadLocal(context);
                try {
                    // Each request runs on its own thread. If building the device report body
                    // throws IOException, the config request below is skipped as well.
                    reportDeviceDetail(context);
                    requestCofig(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // reportEvents is handed over as the task CollectInfoManager runs to upload stored
                // events.
                CollectInfoManager.init(context, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reportEvents(context);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void requestCofig(final Context context) throws IOException {
        Log.i(TAG,"request config start");
        ReportDataAction action = new ReportDataAction(context);
        action.setPostData(RequestFactory.create(remoteConfig));
        action.setListener(new ActionListener() {
            @Override
            public void onSuccess(Response response) {
                // The response message carries the remote event config; it is parsed into
                // remoteConfig and then saved through the context.
                remoteConfig.eventsFromMessage(response.getMessage());
                remoteConfig.saveRemote(context);
                Log.i(TAG,"request config success");
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG,"request config failure "+code);

            }
        });

        action.actionStart();
    }


    private void reportDeviceDetail(final Context context) throws IOException {
        // Once a successful report has called setReported, this check makes later starts skip the
        // request.
        if (deviceContext.isReported(context)){
            Log.i(TAG,"device detail has been reported");
            return;
        }

        ReportDataAction action = new ReportDataAction(context);
        action.setPostData(RequestFactory.create(deviceContext));
        Log.v("Datafun","deviceContext = "+deviceContext.toString());
        action.setListener(new ActionListener() {
            @Override
            public void onSuccess(Response response) {
                deviceContext.setReported(context);
                Log.i(TAG,"report device detail success");
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG,"report device detail failure "+code);

            }
        });

        action.actionStart();
    }




    private void reportEvents(final Context context) throws IOException {
        // A task run while an upload is still in flight returns here without doing anything.
        if (onReportEvents)return;
        final EventSet eventSet = CollectInfoManager.getEventSet(appContext,deviceContext);
        // Null means there are no stored events, so the remote task is cancelled instead of
        // sending an empty request.
        if (eventSet == null){
            Log.w(TAG,"events in db is empty, cancel remote task");
            CollectInfoManager.cancelRemoteTask();
            return;
        }

        if (DatafunConfig.isDebug()){
            Log.d(TAG,"start report events to remote "+eventSet);
        }

        onReportEvents = true;
        ReportDataAction action = new ReportDataAction(context);
        action.setPostData(RequestFactory.create(eventSet));
        action.setListener(new ActionListener() {
            @Override
            public void onSuccess(Response response) {
                Log.i(TAG,"report events success...");
                // Only the ids from the uploaded set are deleted, so events added while the upload
                // ran remain stored for the next run.
                CollectInfoManager.deleteDataInfos(eventSet.getEventIds());
                onReportEvents = false;
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG,"report events failure, cancel remote task");
                // On failure nothing is deleted, so the events stay stored while the remote task
                // is cancelled.
                CollectInfoManager.cancelRemoteTask();
                onReportEvents = false;

            }
        });
        action.actionStart();
    }

    public void onEvent(String eid,  String ext,Map<String,Object> map){
        Log.i(TAG,"access event "+eid);
        EventInfo info = new EventInfo();
        info.eid = eid;
        info.ext = ext;
        info.map = map;
        // The time is taken when the event is recorded, not when it is uploaded.
        info.time = System.currentTimeMillis();
        CollectInfoManager.addData(info);
    }

    /**
     * Negates remoteConfig's per-event switch, so it needs the device callback to have created
     * remoteConfig.
     */
    private boolean isSdkDisabled(String eventId) {
        return !remoteConfig.isEventEnable(eventId);
    }


    public String getDeviceId(Context context){
        return DeviceIdSupport.getDeviceId(context);
    }

    public String getChannelId(){
        // appContext is set synchronously by init, so this needs init to have run but not the
        // device callback.
        return appContext.getChannelId();
    }

}
