/*
 * A single handler installs itself as the process default the first time getIntance is called, and
 * it remembers whatever default was set before. On an uncaught exception it synchronously stores
 * the crash flag in the device logger's preferences. It then passes the exception on down the
 * chain.
 */
package com.gardedex;

import android.content.Context;

/**
 * The process's uncaught-exception handler: records the crash for the device logger's next launch,
 * then hands the exception to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    /**
     * Captured before this handler installs itself, so the chain never points back at itself.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    private CrashHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashHandler getIntance(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
        }
        // Each call replaces the context with the latest caller's application context.
        // uncaughtException needs it set, and getIntance always sets it before returning.
        instance.context = context.getApplicationContext();
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // commit, not apply: the process is about to die.
        context.getSharedPreferences(DeviceLoggerModule.SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(DeviceLoggerModule.SP_CRASH_EXIT_INFO_KEY, DeviceLoggerModule.SendFlag.Ture.getSendValue())
                .commit();
        // With no earlier handler, the exception stops here once the flag is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
