/*
 * Turns either of the device logger's alarm broadcasts into one event on EventBus's default bus.
 * The subscribers there do the refreshing and the JS notification.
 */
package com.gardedex.broadcast_reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardedex.DeviceInfoEvent;
import com.gardedex.DeviceLoggerModule;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives both device logger alarms and passes each on as a DeviceInfoEvent.
 */
public class UpdateDeviceInfoReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constants come first, so a null action is ignored, as is any other action.
        if (DeviceLoggerModule.ACTION_UPDATE_NATIVE_INFO.equals(action)
                || DeviceLoggerModule.ACTION_NOTIFI_JS_UPLOAD.equals(action)) {
            EventBus.getDefault().post(new DeviceInfoEvent());
        }
    }
}
