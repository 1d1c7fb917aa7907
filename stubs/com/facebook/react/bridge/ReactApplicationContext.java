// Stand-in for React Native's ReactApplicationContext: the app's context as the modules see it,
// with the modules that the host created, its lifecycle listeners, and the JavaScript modules.
// Calls to a JavaScript module (an event emit) are kept in order, each as its arguments.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  final Map<String, NativeModule> modules = new ConcurrentHashMap<>();
  final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
  final List<Object[]> jsCalls = new CopyOnWriteArrayList<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /**
   * React Native calls onHostResume at once on a listener added while resumed; this stub never
   * does.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> jsCalls.add(args)));
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : modules.values()) {
      if (type.isInstance(module)) {
        return type.cast(module);
      }
    }
    return null;
  }
}
