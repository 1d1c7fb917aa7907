// Stand-in for react-native-device-info's module (npm sources that need the real bridge): only the
// battery level, read from the system's sticky battery-changed broadcast.
package com.learnium.RNDeviceInfo;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNDeviceModule extends ReactContextBaseJavaModule {
  public RNDeviceModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNDeviceInfo";
  }

  /** The battery level as a fraction from 0 to 1, or -1 when the system has not told it. */
  public double getBatteryLevelSync() {
    // Unlike the library, this method lacks @ReactMethod, so CatalystInstance.call cannot reach
    // it; Java callers call it directly.
    Intent battery = getReactApplicationContext().registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery == null) {
      return -1;
    }
    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    return level / (double) scale;
  }
}
