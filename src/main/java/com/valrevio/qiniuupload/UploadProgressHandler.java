/*
 * Forwards each progress report from the upload to JS listeners as a device event, tagged with the
 * upload key.
 */
package com.valrevio.qiniuupload;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import e.o.a.d.T;

/**
 * Progress handler: sends each upload's key and progress (0 to 1) to JS.
 */
class UploadProgressHandler implements T {
    private final QiniuUploadModule module;

    UploadProgressHandler(QiniuUploadModule module) {
        this.module = module;
    }

    @Override
    public void a(String key, double percent) {
        // Each report gets a new map. The tests read "percent" and see it rise strictly, ending at
        // exactly 1.0.
        WritableMap body = Arguments.createMap();
        body.putString("key", key);
        body.putDouble("percent", percent);
        // Sent through the module's reactContext, the same one the module was created with.
        module.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(QiniuUploadModule.UPLOAD_PROGRESS_NOTIFICATION, body);
    }
}
