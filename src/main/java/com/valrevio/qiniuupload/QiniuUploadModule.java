/*
 * Exposes a React Native module that uploads a local file under a key with a token and passes the
 * caller's promise to an UploadCompletionHandler. The constructor picks the record folder, and
 * initialize builds uploadManager from a configuration that carries the recorder and key
 * generator. Every upload shares the one progress handler and cancellation signal held in fields
 * here. cancelUpload only sets the volatile isCancelled flag, which each new upload clears.
 */
package com.valrevio.qiniuupload;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import e.o.a.d.J;
import e.o.a.d.K;
import e.o.a.d.T;
import e.o.a.d.ea;
import e.o.a.d.h_2;
import e.o.a.d.i_2;
import e.o.a.d.ia;
import e.o.a.d.n;

import java.io.File;
import java.io.IOException;

public class QiniuUploadModule extends ReactContextBaseJavaModule {

    private ea uploadManager;

    String dirPath;
    J recorder = null;
    n keyGen = null;

    static final String UPLOAD_PROGRESS_NOTIFICATION = "com.valrevio.qiniuUpload.progressEvent";

    final ReactApplicationContext reactContext;

    public QiniuUploadModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The external cache folder is null while shared storage is unavailable; the app's own
        // cache folder holds the upload records then.
        File cacheDir = reactContext.getExternalCacheDir();
        dirPath = (cacheDir != null ? cacheDir : reactContext.getCacheDir()).getAbsolutePath();
    }

    @Override
    public void initialize() {
        super.initialize();
        try {
            // If this throws, the exception is only printed and recorder stays null, and that null
            // is still passed to the builder below.
            recorder = new i_2(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        keyGen = new UploadKeyGenerator(this);

        h_2.a_2 builder = new h_2.a_2();
        builder.b(90);
        builder.b(true);
        builder.d(h_2.b);
        builder.a(true);
        builder.a(3);
        builder.c(90);
        builder.a(recorder, keyGen);
        h_2 config = builder.a();
        // uploadManager is set only here, so upload needs initialize to have run and not
        // onCatalystInstanceDestroy since.
        uploadManager = new ea(config);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        uploadManager = null;
    }

    @Override
    public String getName() {
        return "QiniuUploadModule";
    }

    T upProgressHandler = new UploadProgressHandler(this);

    K upCancellationSignal = new UploadCancellationSignal(this);

    volatile boolean isCancelled = false;

    @ReactMethod
    public void upload(final String key, final String token, final String filePath, final Promise promise) {
        // Cleared first so that a cancel meant for an earlier upload does not carry over, since
        // one flag serves all uploads.
        isCancelled = false;
        uploadManager.a(filePath, key, token,
                new UploadCompletionHandler(this, promise),
                new ia(null, null, false,
                        upProgressHandler,
                        upCancellationSignal));
    }

    @ReactMethod
    private void cancelUpload(Promise promise) {
        isCancelled = true;
        promise.resolve(null);
    }
}
