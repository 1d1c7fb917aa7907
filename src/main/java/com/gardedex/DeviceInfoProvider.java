package com.gardedex;

/**
 * Marks a source of the device readings; DeviceLoggerModule is the one.
 */
public interface DeviceInfoProvider {
}
