// Stand-in for Firebase Crashlytics (a crash-report service, not served): keeps the custom keys
// that the next crash report would carry, where a caller can read them.
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private final Map<String, String> customKeys = new ConcurrentHashMap<>();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  /**
   * Real Crashlytics also takes boolean and number values and has no key getter.
   */
  public void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }

  /** The keys that the next crash report carries. */
  public Map<String, String> getCustomKeys() {
    return customKeys;
  }
}
