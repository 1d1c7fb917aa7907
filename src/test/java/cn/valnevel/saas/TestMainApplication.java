/*
 * Robolectric runs this subclass in place of MainApplication because of its Test prefix, and it
 * attaches the provider first.
 */
package cn.valnevel.saas;

import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

/**
 * Robolectric's stand-in for the app: Android creates the manifest's content providers before
 * Application.onCreate, Robolectric does not, so this does it (the process lifecycle's provider).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Attached before super.onCreate, so the process lifecycle is ready when the app starts.
        new ProcessLifecycleOwnerInitializer().attachInfo(this, new ProviderInfo());
        super.onCreate();
    }
}
