/*
 * The base class for the tests. Before each test it takes Robolectric's application object and
 * builds a new host from its packages, so every test gets new modules. After each test the host is
 * destroyed. lastEmitted scans the host's record of emitted events.
 */
package cn.valnevel.saas;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Starts the app under Robolectric and does the JavaScript host's part: the app's packages create
 * the modules, and the host is destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected MainApplication app;
    protected CatalystInstance host;

    @Before
    public void startApp() {
        // The cast holds because TestMainApplication extends MainApplication.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        host = new CatalystInstance(app, app.getPackages());
    }

    @After
    public void destroyHost() {
        host.destroy();
    }

    /** The body of the last event emitted under that name, or null. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> lastEmitted(String eventName) {
        Map<String, Object> body = null;
        // Scans every event and keeps overwriting the result, so the latest match wins.
        for (Object[] event : host.getEmitted()) {
            if (eventName.equals(event[0])) {
                body = ((ReadableMap) event[1]).toHashMap();
            }
        }
        return body;
    }
}
