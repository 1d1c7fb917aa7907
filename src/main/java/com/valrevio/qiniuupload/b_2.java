package com.valrevio.qiniuupload;

import e.o.a.d.K;

/**
 * Cancellation signal: the module's flag, set by cancelUpload.
 */
class b_2 implements K {
    private final QiniuUploadModule module;

    b_2(QiniuUploadModule module) {
        this.module = module;
    }

    @Override
    public boolean a() {
        return module.isCancelled;
    }
}
