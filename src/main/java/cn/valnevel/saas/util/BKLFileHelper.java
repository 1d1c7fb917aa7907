/*
 * A React Native module that lets JavaScript read bundled JSON assets, keep an on-storage copy of
 * appext.json that JavaScript can overwrite, set Crashlytics custom keys, open this app's system
 * settings screen and append timestamped entries to a log file. Reading appext.json first runs
 * currentVersionFirstAppExtHandler, which on the first launch of the current version replaces the
 * stored copy with the bundled asset. The read then prefers the stored copy and falls back to the
 * asset. Most callbacks are error-first (error, data), but getDataFromAssets and getSourceCodeHash
 * pass only the data.
 */
package cn.valnevel.saas.util;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.reactnativenavigation.NavigationApplication;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class BKLFileHelper extends ReactContextBaseJavaModule {
    /**
     * Creates the file helper module for the given React context.
     *
     * @param reactContext the react context
     */
    public BKLFileHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private static final String CONFIG_NAME = "config.json";
    private static final String APP_TEXT_NAME = "appext.json";

    @ReactMethod
    public void getDataFromAssets(String fileName, Callback callback) {
        try {
            InputStream inputStream = getReactApplicationContext().getAssets().open(fileName);
            String resultData = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            callback.invoke(resultData);
        } catch (Exception e) {
            e.printStackTrace();
            // The caller still gets its answer: no data.
            callback.invoke((Object) null);
        }
    }

    @ReactMethod
    public void getSourceCodeHash(Callback callback) {
        try {
            String commitHash = AppEnvironment.getMetaValue(getReactApplicationContext(), "commitHash");
            callback.invoke(commitHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return BKLFileHelper.class.getSimpleName();
    }

    @ReactMethod
    public void readBaseInfoJsonWithCallback(Callback callback) {
        InputStream stream = null;
        // Without a context the method returns without invoking the callback.
        if (getReactApplicationContext() == null) {
            return;
        }
        try {
            stream = getReactApplicationContext().getAssets().open(CONFIG_NAME);
            String appConfig = IOUtils.toString(stream, StandardCharsets.UTF_8);
            // On success the error slot is null; on failure the exception message comes first and
            // the data is null.
            callback.invoke(null,appConfig);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(e.getMessage(), null);
        } finally {
            // Also runs when open threw, leaving stream null, which closeQuietly accepts.
            IOUtils.closeQuietly(stream);
        }
    }

    @ReactMethod
    public void readApptextJsonWithCallback(Callback callback) {
        try {
            // Must run before the existence check so that, after an upgrade, the copy read below
            // is the newly bundled asset rather than the previous version's file.
            currentVersionFirstAppExtHandler();
            File appextFile = getAppExtJsonFile();
            // Prefer the synced copy on storage, fall back to the bundled asset
            if (appextFile.exists()) {
                String appextJsonString = FileUtils.readFileToString(appextFile, StandardCharsets.UTF_8);

                // An empty stored file is treated as absent, so the code falls through to the
                // bundled asset.
                if (!TextUtils.isEmpty(appextJsonString)) {
                    callback.invoke(null, appextJsonString);
                    return;
                }
            }

            if (getReactApplicationContext() == null) {
                return;
            }
            InputStream inputStream = getReactApplicationContext().getAssets().open(APP_TEXT_NAME);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            try {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                int len;
                byte[] buf = new byte[1024];
                // Copies the asset in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                while ((len = bufferedInputStream.read(buf)) != -1) {
                    builder.write(buf, 0, len);
                }
                callback.invoke(null, builder.toString());
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(e.getMessage(), null);
        }

    }

    private File getAppExtJsonFile() {
        // Builds <storage root>/<package name>/appext.json; for example, root "/sdcard" and
        // package "a.b" give "/sdcard/a.b/appext.json".
        return new File(String.format(Locale.CHINA, "%s/%s/appext.json", AppEnvironment.getStorageRoot(), getReactApplicationContext().getPackageName()));
    }

    @ReactMethod
    public void setFabricExtraInfo(ReadableMap pageInfo) {
        // Custom keys are attached to later crash reports, and each call replaces the earlier
        // values of the same two keys.
        FirebaseCrashlytics.getInstance().setCustomKey("PhoneInfo", AppEnvironment.getDeviceInfo(getReactApplicationContext()));
        // The JavaScript map is converted to a HashMap and serialized to a JSON string with
        // fastjson.
        FirebaseCrashlytics.getInstance().setCustomKey("PageInfo", JSON.toJSONString(pageInfo.toHashMap()));
    }

    @ReactMethod
    public void openAppSetting() {
        ContextWrapper context = getReactApplicationContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The flag is needed because the activity is started from an application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "package:<name>" URI selects this app's details screen.
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        intent.setData(packageUri);
        context.startActivity(intent);
    }

    @ReactMethod
    public void syncAppextJson(String appextJsonString, Promise promise) {
        File appextJsonFile = getAppExtJsonFile();
        try {
            if (appextJsonFile.exists()) {
                // The old file is removed, then the whole string is written; on an I/O failure the
                // promise is rejected with the code "message" and the exception text.
                FileUtils.forceDelete(appextJsonFile);
            }
            FileUtils.writeStringToFile(appextJsonFile, appextJsonString, StandardCharsets.UTF_8);
            promise.resolve(null);
        } catch (IOException e) {
            promise.reject("message", e.getMessage());
        }
    }

    /**
     * On the first launch of the current version, replaces the stored appext.json with the bundled one.
     */
    private void currentVersionFirstAppExtHandler() {
        // The flag is cleared only after the copy succeeds; any exception is swallowed, so the
        // flag stays set and the copy is retried on the next read.
        if (AppEnvironment.isCurrentVersionFirst() && getReactApplicationContext() != null) {
            try {
                File appextJsonFile = getAppExtJsonFile();
                if (appextJsonFile.exists()) {
                    FileUtils.forceDelete(appextJsonFile);
                }
                InputStream inputStream = getReactApplicationContext().getAssets().open(APP_TEXT_NAME);
                FileUtils.copyInputStreamToFile(inputStream, appextJsonFile);

                AppEnvironment.setCurrentVersionFirst(false);
            } catch (Exception ignore) {
            }
        }
    }

    private static File getLogFile() {
        // Static and based on NavigationApplication.instance, so it needs no module instance.
        return new File(String.format(Locale.CHINA, "%s/%s/log.txt", AppEnvironment.getStorageRoot(), NavigationApplication.instance.getPackageName()));
    }

    public static void writeLogNative(String log) {
        StringBuffer stringBuffer = new StringBuffer();
        // FORMAT_SHOW_TIME yields only the time of day, without a date.
        String systemTime = DateUtils.formatDateTime(NavigationApplication.instance, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME);
        stringBuffer.append(systemTime);
        stringBuffer.append("\n");
        stringBuffer.append(log);
        stringBuffer.append("\n");
        try {
            // Opens in append mode, so each call adds a time line and a message line to the end of
            // log.txt.
            FileUtils.writeStringToFile(getLogFile(), stringBuffer.toString(), StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void writeLog(String log) {
        // Entry point for JavaScript, which delegates to the static writer that native code can
        // also call.
        writeLogNative(log);
    }
}
