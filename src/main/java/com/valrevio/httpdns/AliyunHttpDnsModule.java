/*
 * Registers a React Native module named AliyunHttpDns whose one bridge method sends its number and
 * string arguments back to JavaScript through the given callback.
 */
package com.valrevio.httpdns;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AliyunHttpDnsModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public AliyunHttpDnsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
    // TODO: Implement some actually useful functionality
    callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this string, so renaming it changes the name every caller
    // must use.
    return "AliyunHttpDns";
  }
}
