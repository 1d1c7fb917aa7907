// Stand-in for the host side of React Native's bridge (React Native cannot run on a JVM): it
// creates the modules from the app's packages and initializes them, calls a @ReactMethod by module
// name and method name with JavaScript-like arguments (private ones too, as the real bridge does),
// hands the host's resume, pause and destroy to the lifecycle listeners, and keeps what the modules
// send back (a Reply per call) and emit (getEmitted) so that the caller can read it.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactPackage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CatalystInstance {
  private final ReactApplicationContext reactContext;

  public CatalystInstance(Context app, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(app);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.modules.put(module.getName(), module);
      }
    }
    for (NativeModule module : reactContext.modules.values()) {
      module.initialize();
    }
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  /** Calls JS `NativeModules[moduleName][methodName](...jsArgs)`; callbacks and promises come back in the Reply. */
  public Reply call(String moduleName, String methodName, Object... jsArgs) throws Exception {
    NativeModule module = reactContext.modules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("no native module " + moduleName);
    }
    for (Class<?> type = module.getClass(); type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
          Reply reply = new Reply();
          Class<?>[] params = method.getParameterTypes();
          Object[] args = new Object[params.length];
          int next = 0;
          for (int i = 0; i < params.length; i++) {
            // React Native fills a Callback parameter from a JavaScript function argument and
            // makes the Promise itself; here each gets the one Reply and consumes no jsArgs entry.
            if (params[i] == Callback.class || params[i] == Promise.class) {
              args[i] = reply;
            } else {
              // Too few jsArgs throw ArrayIndexOutOfBoundsException and extra ones are dropped,
              // where React Native rejects any call whose argument count differs.
              args[i] = fromJs(jsArgs[next++], params[i]);
            }
          }
          method.setAccessible(true);
          try {
            // Runs at once on the caller's thread, whereas React Native queues it to its native
            // modules thread.
            method.invoke(module, args);
          } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
              throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
          }
          return reply;
        }
      }
    }
    throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName);
  }

  @SuppressWarnings("unchecked")
  private static Object fromJs(Object value, Class<?> type) {
    if (type == int.class) {
      return ((Number) value).intValue();
    } else if (type == double.class) {
      return ((Number) value).doubleValue();
    } else if (type == ReadableMap.class) {
      return new JavaOnlyMap((Map<String, ?>) value);
    }
    return value;
  }

  /** What the modules emitted to JavaScript, in order: each entry is (event name, body). */
  public List<Object[]> getEmitted() {
    return reactContext.jsCalls;
  }

  public void onHostResume() {
    for (LifecycleEventListener listener : reactContext.listeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : reactContext.listeners) {
      listener.onHostPause();
    }
  }

  /** The activity is destroyed while the instance and its modules are kept for the next one. */
  public void onHostDestroy() {
    for (LifecycleEventListener listener : reactContext.listeners) {
      listener.onHostDestroy();
    }
  }

  /** The host is destroyed: listeners get onHostDestroy, then every module is torn down. */
  public void destroy() {
    onHostDestroy();
    for (NativeModule module : reactContext.modules.values()) {
      module.onCatalystInstanceDestroy();
    }
  }

  /** The Callback and Promise handed to one call, keeping what the module sent back. */
  public static final class Reply implements Callback, Promise {
    private volatile boolean settled;
    public volatile Object[] callbackArgs;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;

    @Override
    public void invoke(Object... args) {
      // A repeat call overwrites here; React Native throws on a second callback invoke and ignores
      // later promise settles.
      callbackArgs = args;
      settled = true;
    }

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message) {
      errorCode = code;
      errorMessage = message;
      settled = true;
    }

    public boolean isSettled() {
      return settled;
    }

    @Override
    public String toString() {
      if (callbackArgs != null) {
        return "callback" + Arrays.toString(callbackArgs);
      }
      if (errorCode != null) {
        return "rejected(" + errorCode + ": " + errorMessage + ")";
      }
      return isSettled() ? "resolved(" + value + ")" : "no reply (yet)";
    }
  }
}
