/*
 * Settles one bridge promise when an upload finishes.
 */
package com.valrevio.qiniuupload;

import com.facebook.react.bridge.Promise;

import e.o.a.d.g;
import e.o.a.d.q;

import org.json.JSONObject;

/**
 * Completion: resolves the upload's promise with what the upload returned, or rejects it with the
 * status code and error.
 */
class UploadCompletionHandler implements q {
    private final Promise promise;

    UploadCompletionHandler(QiniuUploadModule module, Promise promise) {
        this.promise = promise;
    }

    @Override
    public void a(String key, g info, JSONObject response) {
        // When info.a() is true, the promise resolves with the response's JSON text; otherwise it
        // rejects.
        if (info.a()) {
            promise.resolve(response.toString());
        } else {
            // The code is info.a as text and the message is info.b. The tests see "-2" after a
            // cancel and "-3" for a missing file.
            promise.reject(String.valueOf(info.a), info.b);
        }
    }
}
