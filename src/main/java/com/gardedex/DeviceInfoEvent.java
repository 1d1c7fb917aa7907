package com.gardedex;

/**
 * Posted on EventBus when a device logger alarm fires: subscribers refresh the readings and ask JS
 * to upload them.
 */
public class DeviceInfoEvent {
}
