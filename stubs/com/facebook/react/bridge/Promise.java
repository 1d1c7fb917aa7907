// Stand-in for React Native's Promise: settles the JavaScript promise of a native method.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  /**
   * The real Promise has more reject overloads.
   */
  void reject(String code, String message);
}
