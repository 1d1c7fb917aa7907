// Stand-in for React Native's Arguments: creates the maps that native code sends to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
  /**
   * React Native returns a WritableNativeMap here.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
