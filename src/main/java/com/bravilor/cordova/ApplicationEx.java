/*
 * Keeps a static application singleton, a static registry of live activities, and an optional
 * broadcast receiver that forwards chosen actions to listeners. exitApp and restartApp use the
 * registry to finish every activity before ending the process; restartApp first schedules a
 * relaunch through AlarmManager. The singleton is set in onCreate, so the static helpers that use
 * getInstance need this class to be the app's Application with onCreate already run.
 */
package com.bravilor.cordova;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ApplicationEx extends Application {
    private static ApplicationEx mInstance;

    public static ApplicationEx getInstance() { return mInstance; }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }

    // 存放所有Activity以便退出应用时全部退出
    private static final List<Activity> mActivityList = new LinkedList<Activity>();

    /**
     * Duplicate registrations are ignored; indexOf compares entries with equals.
     */
    public static void registerActivity(Activity v) {
        if(mActivityList.indexOf(v) == -1) mActivityList.add(v);
    }

    public static void unregisterActivity(Activity v) {
        int nPos = mActivityList.indexOf(v);

        if(nPos != -1) mActivityList.remove(nPos);
    }

    /**
     * Only calls finish(). Each entry stays in the list until its activity calls
     * unregisterActivity.
     */
    public static void finishActivityAll() {
        for(Activity t: mActivityList)
            if(t != null && !t.isFinishing()) t.finish();
    }

    /**
     * Returns the live static list rather than a copy, so a caller's changes alter the registry.
     */
    public static List<Activity> getActivityList() { return mActivityList; }

    protected void onExitAppBefore() { }

    /**
     * onExitAppBefore is a hook for subclasses that runs before any activity is finished; the
     * process then exits with status 0.
     */
    public static void exitApp() {
        mInstance.onExitAppBefore();
        Log.d("finishActivityAll", String.format("Activity Count:%d", mActivityList.size()));
        finishActivityAll();
        Log.d("finishActivityAllOver", String.format("Activity Count:%d", mActivityList.size()));
        System.exit(0);
    }

    public static void restartApp(Class<?> clazzActivity) {
        restartApp(clazzActivity, 50);
    }

    /**
     * The alarm is held by the system, so it still fires after System.exit(1) ends the process and
     * launches clazzActivity. With the default of 50, the relaunch is due 50 ms after the alarm is
     * set.
     */
    public static void restartApp(Class<?> clazzActivity, int nDelayMS) {
        Intent intent = new Intent(getInstance(), clazzActivity);
        PendingIntent restartIntent = PendingIntent.getActivity(
                getInstance(),
                0,
                intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        ApplicationEx.finishActivityAll();

        //退出程序
        AlarmManager mgr = (AlarmManager) getInstance().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + nDelayMS, restartIntent); // nDelayMS毫秒后重启应用

        System.exit(1);
    }

    // 网络状态监听服务
    private BroadcastReceiver mNetworkMonitorReceiver;

    public interface NetworkChangeListener {
        void onNetworkAction(String sAction, Intent intent);
    }

    private List<NetworkChangeListener> mLsNetworkChangeListener;

    /**
     * Calling this again replaces the earlier receiver, so only the latest action list is active,
     * and one receiver serves all listeners.
     */
    public void registerNetworkMonitor(List<String> lsActions) {
        if (mNetworkMonitorReceiver != null) {
            unregisterReceiver(mNetworkMonitorReceiver);
            mNetworkMonitorReceiver = null;
        }

        IntentFilter filter = new IntentFilter();
        for (String t : lsActions) {
            filter.addAction(t);
        }

        mNetworkMonitorReceiver = new NetworkMonitorReceiver();
        registerReceiver(mNetworkMonitorReceiver, filter);
    }

    public void unregisterNetworkMonitor() {
        if (mNetworkMonitorReceiver != null) {
            unregisterReceiver(mNetworkMonitorReceiver);
            mNetworkMonitorReceiver = null;
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice per broadcast; removing
     * it drops one occurrence.
     */
    public void registerNetworkMonitorListener(NetworkChangeListener cl) {
        if(mLsNetworkChangeListener == null) mLsNetworkChangeListener = new ArrayList<>();
        mLsNetworkChangeListener.add(cl);
    }

    public void unregisterNetworkMonitorListener(NetworkChangeListener cl) {
        if(mLsNetworkChangeListener != null) mLsNetworkChangeListener.remove(cl);
    }

    class NetworkMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mLsNetworkChangeListener != null && mLsNetworkChangeListener.size() > 0) {
                // Iterates over a copy so a listener can unregister itself or others during the
                // callback.
                for(NetworkChangeListener t: new ArrayList<>(mLsNetworkChangeListener)) {
                    if(t != null) t.onNetworkAction(intent.getAction(), intent);
                }
            }
        }
    }
}
