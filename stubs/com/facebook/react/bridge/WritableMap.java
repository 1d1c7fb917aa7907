// Stand-in for React Native's WritableMap: a map that native code builds for JavaScript.
package com.facebook.react.bridge;

/**
 * The real one also puts booleans, maps, arrays.
 */
public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);
}
