/*
 * Names the resume record for an upload.
 */
package com.valrevio.qiniuupload;

import e.o.a.d.n;

import java.io.File;

/**
 * Key generator: one resume record per module, key and file.
 */
class UploadKeyGenerator implements n {
    private final QiniuUploadModule module;

    UploadKeyGenerator(QiniuUploadModule module) {
        this.module = module;
    }

    @Override
    public String a(String key, File file) {
        // For example "QiniuUploadModule:uploads/1.jpg:/cache/photo.jpg". The same key from a
        // different file gets its own record, while a retry with both the same resumes.
        return module.getName() + ":" + key + ":" + file.getAbsolutePath();
    }
}
