/*
 * Calls each module once against a fresh host: a DNS echo, file helper reads around a sync, device
 * logger readings after a faked battery level, and one upload that settles once the main looper
 * runs. Each call is printed through show. The event list printed at the end includes the upload's
 * progress events.
 */
package cn.valnevel.saas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance.Reply;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start: the JavaScript host's part. The app starts under Robolectric, its package
 * creates the modules, and this calls some methods of each by name and prints what comes back and
 * what was emitted. Run: mvn -B -q test -Dtest=AppExample
 */
public class AppExample extends AppTestCase {
    /**
     * Prints the reply as soon as the call returns. Replies that settle later, like the upload's,
     * are printed again afterwards.
     */
    private Reply show(String module, String method, Object... args) throws Exception {
        Reply reply = host.call(module, method, args);
        System.out.println(module + "." + method + " -> " + reply);
        return reply;
    }

    @Test
    public void run() throws Exception {
        show("AliyunHttpDns", "sampleMethod", "example.com", 3);

        show("BKLFileHelper", "getSourceCodeHash");
        show("BKLFileHelper", "readBaseInfoJsonWithCallback");
        show("BKLFileHelper", "readApptextJsonWithCallback");
        show("BKLFileHelper", "syncAppextJson", "{\"theme\":\"dark\"}");
        // Read again after the sync, to show the synced text coming back in place of the earlier
        // one.
        show("BKLFileHelper", "readApptextJsonWithCallback");

        // A sticky battery broadcast of 64 out of 100 becomes the logger's "0.64" reading.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100));
        show("BKLDeviceLoggerModule", "initAndroidDeviceModel");
        show("BKLDeviceLoggerModule", "fetchAllDeviceLog");

        File file = new File(app.getCacheDir(), "example.txt");
        // 100,000 'x' characters, so 100,000 bytes in UTF-8.
        Files.write(file.toPath(), new String(new char[100_000]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8));
        // A time-stamped key means no earlier run's resume record matches.
        Reply upload = show("QiniuUploadModule", "upload", "example/" + System.currentTimeMillis() + ".txt", "token",
                file.getPath());
        // Runs the main-thread work so the upload's callbacks settle the reply before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  then " + upload);

        System.out.println("Emitted to JS:");
        for (Object[] event : host.getEmitted()) {
            System.out.println("  " + event[0] + " " + event[1]);
        }
    }
}
