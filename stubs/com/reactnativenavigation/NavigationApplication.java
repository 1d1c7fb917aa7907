// Stand-in for react-native-navigation's NavigationApplication (not served for a JVM): an
// Application that keeps itself in the static instance once created.
package com.reactnativenavigation;

import android.app.Application;

public class NavigationApplication extends Application {
  public static NavigationApplication instance;

  @Override
  public void onCreate() {
    // The real one also calls SoLoader.init here.
    super.onCreate();
    instance = this;
  }
}
