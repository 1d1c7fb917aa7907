// Stand-in for React Native's JavaOnlyMap: a ReadableMap and WritableMap over a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * The real JavaOnlyMap also reads keys (getString, getInt, hasKey); here only toHashMap reads.
 */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> values = new HashMap<>();

  public JavaOnlyMap() {
  }

  public JavaOnlyMap(Map<String, ?> values) {
    this.values.putAll(values);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
