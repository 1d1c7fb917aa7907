// Stand-in for React Native's ReadableMap: a JavaScript object handed to native code.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * The real ReadableMap also has typed getters.
 */
public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
