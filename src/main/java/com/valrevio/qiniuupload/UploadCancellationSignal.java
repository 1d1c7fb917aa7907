/*
 * Lets the upload poll the owning module's cancel flag.
 */
package com.valrevio.qiniuupload;

import e.o.a.d.K;

/**
 * Cancellation signal: the module's flag, set by cancelUpload.
 */
class UploadCancellationSignal implements K {
    private final QiniuUploadModule module;

    UploadCancellationSignal(QiniuUploadModule module) {
        this.module = module;
    }

    @Override
    public boolean a() {
        // Reads the field live on every call, so a cancel set after construction is still seen.
        return module.isCancelled;
    }
}
