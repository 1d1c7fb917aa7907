/*
 * Drives the device logger module through the host, while Robolectric fakes the battery, networks,
 * alarms and activity lifecycles. Each test starts on mobile data after one relaunch, so a new
 * host runs under those conditions. Readings come back as the promise's map: init fills it, and
 * fetchAllDeviceLog returns it unchanged until setNeedsUpdateAllDeviceLog refreshes it. Pushes to
 * JS appear in host.getEmitted under the shared event name, with a type and a value. The last test
 * replays launches to show how exit records turn into the crash and user-kill readings.
 */
package com.gardedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import cn.valnevel.saas.AppTestCase;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableMap;
import com.gardedex.broadcast_reciver.UpdateDeviceInfoReciver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class DeviceLoggerModuleTest extends AppTestCase {
    private static final String MODULE = "BKLDeviceLoggerModule";
    /**
     * The shared event name; TYPE and VALUE are the keys of its body.
     */
    private static final String EVENT = DeviceLoggerModule.DEVICE_LOGGER_NOTIFI_JS_EVENT;
    private static final String TYPE = DeviceLoggerModule.DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE;
    private static final String VALUE = DeviceLoggerModule.DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE;

    /**
     * Sticky, so a later read still gets it. The level is out of 100, so 87 reads as "0.87".
     */
    private void setBattery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private Map<String, Object> call(String method) throws Exception {
        // The promise's value, as a plain map of readings.
        return ((ReadableMap) host.call(MODULE, method).value).toHashMap();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Robolectric's networks have no type names: this one is connected and active, with its name. */
    private void connect(int type, String typeName) {
        // The arguments are the detailed state, the type, subtype 0, available, and connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection because the shadow gives no setter for it.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        // Each type gets its own network id: TYPE_MOBILE 0 becomes 100 and TYPE_WIFI 1 becomes
        // 101.
        shadowOf(connectivity()).addNetwork(ShadowNetwork.newInstance(type + 100), info);
        // It also becomes the active network, replacing any earlier one.
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    /** The app starts on mobile data. */
    @Before
    public void startOnMobileData() throws Exception {
        // Robolectric's default networks are removed, so only the ones connected here exist.
        shadowOf(connectivity()).clearAllNetworks();
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // The host built in startApp was created before this network setup, so it is replaced.
        relaunch();
    }

    private static void idle() {
        // Runs the queued main-thread work, where broadcasts and posted events are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchAllDeviceLogGivesTheSevenReadings() throws Exception {
        setBattery(87);
        host.call(MODULE, "initAndroidDeviceModel");
        Map<String, Object> log = call("fetchAllDeviceLog");
        // The six readings checked here, plus the app state.
        assertEquals(7, log.size());
        assertEquals("Android", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_PLATFORM));
        assertEquals("0.87", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_BATTERY_LEVEL));
        assertEquals("cellular", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_NETWORK_CONNECTION_TYPE));
        // No BSSID: no access point, level 0.
        assertEquals("0", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_WIFI_RSSI));
        // No crash flag was recorded for the previous launch.
        assertEquals(0, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_LAST_LAUNCH_CRASHED));
        // No exit record at all counts as killed by the user.
        assertEquals(1, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_KILLED_BY_USER));
    }

    @Test
    public void setNeedsUpdateAllDeviceLogRefreshesFirst() throws Exception {
        setBattery(87);
        host.call(MODULE, "initAndroidDeviceModel");
        setBattery(50);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Still the value captured by init, though the battery is now 50 and no network is active.
        assertEquals("0.87", call("fetchAllDeviceLog").get(DeviceLoggerModule.DEVICE_LOGGER_STATE_BATTERY_LEVEL));

        // Refreshes first, then gives the readings: 50 out of 100 becomes "0.50", and no active
        // network becomes "none".
        Map<String, Object> log = call("setNeedsUpdateAllDeviceLog");
        assertEquals("0.50", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_BATTERY_LEVEL));
        assertEquals("none", log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_NETWORK_CONNECTION_TYPE));
    }

    @Test
    public void connectedWifiWinsOverMobile() throws Exception {
        host.call(MODULE, "initAndroidDeviceModel");
        // The mobile network stays listed, but wifi is now the active one.
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        assertEquals("wifi", call("setNeedsUpdateAllDeviceLog").get(DeviceLoggerModule.DEVICE_LOGGER_STATE_NETWORK_CONNECTION_TYPE));
    }

    @Test
    public void nativeIntervalAlarmEmitsToJsAndClearLeavesTheRefreshAlarm() throws Exception {
        setBattery(87);
        host.call(MODULE, "initAndroidDeviceModel");
        host.call(MODULE, "setNativeInterval", 5000);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // The 5000 ms interval alarm, plus the refresh alarm.
        assertEquals(2, scheduled.size());
        // The list order is not relied on; the 5000 ms alarm is picked out by its interval.
        ShadowAlarmManager.ScheduledAlarm interval = scheduled.get(0).interval == 5000 ? scheduled.get(0) : scheduled.get(1);
        assertEquals(5000, interval.interval);

        // Changed before the alarm fires, so that the refresh shows.
        setBattery(40);
        // Fires the pending intent by hand. The broadcast reaches the receiver, which posts the
        // DeviceInfoEvent.
        interval.operation.send();
        idle();
        // The alarm's broadcast both asks JS to upload and refreshes the readings.
        assertEquals(1, host.getEmitted().stream()
                .filter(e -> DeviceLoggerModule.DEVICE_LOGGER_EVENT_NOTIFI_JS_TO_UPLOAD.equals(e[0])).count());
        // fetchAllDeviceLog does not refresh, so "0.40" shows that the alarm did.
        assertEquals("0.40", call("fetchAllDeviceLog").get(DeviceLoggerModule.DEVICE_LOGGER_STATE_BATTERY_LEVEL));

        host.call(MODULE, "clearNativeInterval");
        scheduled = alarms().getScheduledAlarms();
        // Only the 120,000 ms (two-minute) refresh alarm remains.
        assertEquals(1, scheduled.size());
        assertEquals(120_000, scheduled.get(0).interval);
    }

    @Test
    public void networkChangesAreEmittedOnlyWhileTheHostIsResumed() throws Exception {
        // Network events go out only between resume and pause.
        host.onHostResume();
        // An RSSI of -50 is expected to arrive as level "4".
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        idle();
        Map<String, Object> wifi = lastEmitted(EVENT);
        assertEquals(DeviceLoggerModule.DEVICE_LOGGER_EVENT_WIFI_CHANGE, wifi.get(TYPE));
        assertEquals("4", wifi.get(VALUE));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Map<String, Object> net = lastEmitted(EVENT);
        assertEquals(DeviceLoggerModule.DEVICE_LOGGER_EVENT_NET_TYPE_CHANGE, net.get(TYPE));
        // The active network is still the mobile one from setup.
        assertEquals("cellular", net.get(VALUE));

        host.onHostPause();
        // The count before the broadcast that arrives while paused; it must not grow.
        int emitted = host.getEmitted().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(emitted, host.getEmitted().size());
    }

    @Test
    public void alarmsReachTheModuleAgainWhenTheActivityComesBack() throws Exception {
        host.call(MODULE, "initAndroidDeviceModel");
        host.onHostResume();
        host.onHostPause();
        // The destroy must not stop the module from handling later alarms.
        host.onHostDestroy();
        // The user reopens the app, and the same instance and module serve the new activity.
        host.onHostResume();
        // Sent explicitly to the receiver class with the upload action, as the alarm would deliver
        // it.
        app.sendBroadcast(new Intent(app, UpdateDeviceInfoReciver.class).setAction(DeviceLoggerModule.ACTION_NOTIFI_JS_UPLOAD));
        idle();
        assertNotNull(lastEmitted(DeviceLoggerModule.DEVICE_LOGGER_EVENT_NOTIFI_JS_TO_UPLOAD));
    }

    @Test
    public void appForegroundAndBackgroundAreEmitted() throws Exception {
        host.call(MODULE, "initAndroidDeviceModel");
        // setup creates, starts and resumes an activity, which moves the process lifecycle to
        // started.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(DeviceLoggerModule.DEVICE_LOGGER_EVENT_APP_ENTER_FOREGROUND, lastEmitted(EVENT).get(TYPE));

        activity.pause().stop();
        // The process lifecycle reports the stop only after a delay, which one second covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DeviceLoggerModule.DEVICE_LOGGER_EVENT_APP_ENTER_BACKGROUND, lastEmitted(EVENT).get(TYPE));
        // The app state reads 1 while in the background.
        assertEquals(1, call("fetchAllDeviceLog").get(DeviceLoggerModule.DEVICE_LOGGER_STATE_APP_STATE));
        // Destroyed so the activity does not outlive the test.
        activity.destroy();
    }

    @Test
    public void initAndroidDeviceModelFromTheNativeModulesThread() throws Exception {
        // The bridge calls module methods on its own thread, not on the main one.
        Throwable[] failure = new Throwable[1];
        Thread modules = new Thread(() -> {
            try {
                host.call(MODULE, "initAndroidDeviceModel");
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        modules.start();
        // Joined before checking, so failure[0] has its final value.
        modules.join();
        assertNull(failure[0]);
        // Runs any work the call posted to the main thread.
        idle();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The foreground event shows the lifecycle observer was set up even though init ran off
        // the main thread.
        assertEquals(DeviceLoggerModule.DEVICE_LOGGER_EVENT_APP_ENTER_FOREGROUND, lastEmitted(EVENT).get(TYPE));
        activity.destroy();
    }

    /** Destroys the host and starts a new one, as the next launch would; gives its readings. */
    private Map<String, Object> relaunch() throws Exception {
        host.destroy();
        // The same application and preferences, so the new host sees what the old one recorded.
        host = new CatalystInstance(app, app.getPackages());
        // No init call here, so the readings come straight from the launch records.
        return call("fetchAllDeviceLog");
    }

    @Test
    public void launchHistoryTellsCrashesAndUserKills() throws Exception {
        host.onHostResume();
        Map<String, Object> log = relaunch();
        // A launch that ended while resumed does not count as a user kill.
        assertEquals(0, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_KILLED_BY_USER));

        host.onHostResume();
        host.onHostPause();
        log = relaunch();
        // Paused before the end, so it counts as killed by the user and not as a crash.
        assertEquals(1, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_KILLED_BY_USER));
        assertEquals(0, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_LAST_LAUNCH_CRASHED));

        // Called directly, so the crash flag is committed without ending the test's process.
        CrashHandler.getIntance(app).uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        log = relaunch();
        assertEquals(1, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_LAST_LAUNCH_CRASHED));
        // A crashed launch is not also counted as a user kill.
        assertEquals(0, log.get(DeviceLoggerModule.DEVICE_LOGGER_STATE_KILLED_BY_USER));
    }
}
