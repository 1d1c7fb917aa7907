/*
 * Drives the BKLFileHelper module through the host and checks its replies against files. Bundled
 * assets are read straight from src/main/assets, and stored files sit under the storage root in a
 * folder named after the package. The tests cover asset reading, the error-first callbacks, the
 * first-launch swap of appext.json, syncing, crash report keys, the settings screen and the log
 * file.
 */
package cn.valnevel.saas.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import cn.valnevel.saas.AppTestCase;

import com.facebook.react.bridge.CatalystInstance.Reply;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

public class BKLFileHelperTest extends AppTestCase {
    private static final String MODULE = "BKLFileHelper";

    private static String bundled(String name) throws Exception {
        // The path is relative, so the tests must run from the project folder.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    private File stored(String name) {
        // The folder the module keeps its files in, as these tests expect it.
        return new File(AppEnvironment.getStorageRoot() + "/" + app.getPackageName(), name);
    }

    @Test
    public void getDataFromAssetsGivesTheAssetText() throws Exception {
        Reply reply = host.call(MODULE, "getDataFromAssets", "appext.json");
        // The asset's text comes back as the only callback argument.
        assertArrayEquals(new Object[] {bundled("appext.json")}, reply.callbackArgs);

        // A missing asset still answers, with no data.
        reply = host.call(MODULE, "getDataFromAssets", "missing.json");
        assertArrayEquals(new Object[] {null}, reply.callbackArgs);
    }

    @Test
    public void getSourceCodeHashGivesTheCommitId() throws Exception {
        Reply reply = host.call(MODULE, "getSourceCodeHash");
        // Forty lowercase hex digits. On failure, the message shows what came back.
        assertTrue(String.valueOf(reply.callbackArgs[0]), ((String) reply.callbackArgs[0]).matches("[0-9a-f]{40}"));
    }

    @Test
    public void readBaseInfoJsonGivesConfigErrorFirst() throws Exception {
        Reply reply = host.call(MODULE, "readBaseInfoJsonWithCallback");
        // Error-first: null, then config.json's text.
        assertArrayEquals(new Object[] {null, bundled("config.json")}, reply.callbackArgs);
    }

    @Test
    public void appextJsonIsReplacedOnFirstLaunchThenSyncedAndRead() throws Exception {
        File appext = stored("appext.json");
        appext.getParentFile().mkdirs();
        // Old content is stored before the first read, to show that it gets replaced.
        Files.write(appext.toPath(), "{\"old\":true}".getBytes(StandardCharsets.UTF_8));
        // Fresh preferences, so this version has not yet been marked as seen.
        assertTrue(AppEnvironment.isCurrentVersionFirst());

        // First launch of this version: the stored copy gives way to the bundled one.
        Reply first = host.call(MODULE, "readApptextJsonWithCallback");
        assertArrayEquals(new Object[] {null, bundled("appext.json")}, first.callbackArgs);
        // The first read also marks the version as seen.
        assertFalse(AppEnvironment.isCurrentVersionFirst());

        Reply sync = host.call(MODULE, "syncAppextJson", "{\"synced\":1}");
        // The promise settled, and without an error code.
        assertTrue(sync.isSettled());
        assertNull(sync.errorCode);
        Reply read = host.call(MODULE, "readApptextJsonWithCallback");
        assertArrayEquals(new Object[] {null, "{\"synced\":1}"}, read.callbackArgs);

        // An empty stored file counts as none.
        host.call(MODULE, "syncAppextJson", "");
        Reply empty = host.call(MODULE, "readApptextJsonWithCallback");
        assertArrayEquals(new Object[] {null, bundled("appext.json")}, empty.callbackArgs);
    }

    @Test
    public void syncAppextJsonRejectsWhenTheFileCannotBeWritten() throws Exception {
        File folder = stored("appext.json").getParentFile();
        folder.getParentFile().mkdirs();
        // A plain file takes the folder's place, so the write has nowhere to go.
        assertTrue(folder.createNewFile());

        Reply reply = host.call(MODULE, "syncAppextJson", "{}");
        // The rejection's code is the literal "message".
        assertEquals("message", reply.errorCode);
    }

    @Test
    public void setFabricExtraInfoSetsTheCrashReportKeys() throws Exception {
        host.call(MODULE, "setFabricExtraInfo", Collections.singletonMap("page", "home"));
        Map<String, String> keys = FirebaseCrashlytics.getInstance().getCustomKeys();
        // PhoneInfo contains the device model, and PageInfo holds the map as JSON text.
        assertTrue(keys.get("PhoneInfo"), keys.get("PhoneInfo").contains(Build.MODEL));
        assertEquals("{\"page\":\"home\"}", keys.get("PageInfo"));
    }

    @Test
    public void openAppSettingStartsTheAppDetailsScreen() throws Exception {
        host.call(MODULE, "openAppSetting");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void writeLogAppendsTimeAndText() throws Exception {
        host.call(MODULE, "writeLog", "first");
        host.call(MODULE, "writeLog", "second");
        // split drops trailing empty strings, so a final newline adds no line.
        String[] lines = new String(Files.readAllBytes(stored("log.txt").toPath()), StandardCharsets.UTF_8).split("\n");
        // Each call adds two lines, a time line and then the text: "first" sits at 0 and 1,
        // "second" at 2 and 3.
        assertEquals(4, lines.length);
        // The time line holds an h:mm or hh:mm clock time.
        assertTrue(lines[0], lines[0].matches(".*\\d{1,2}:\\d{2}.*"));
        assertEquals("first", lines[1]);
        assertEquals("second", lines[3]);
    }
}
