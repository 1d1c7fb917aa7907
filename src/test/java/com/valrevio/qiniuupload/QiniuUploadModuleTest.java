/*
 * Runs real uploads through the host and checks three things: the promise, the stored copy under
 * h_2.b at the upload key, and the progress events. Keys are made unique so resume records from
 * earlier runs never match. The cancel test relies on the resume record kept between two uploads
 * of the same key and file.
 */
package com.valrevio.qiniuupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valnevel.saas.AppTestCase;

import com.facebook.react.bridge.CatalystInstance.Reply;
import com.facebook.react.bridge.ReadableMap;

import e.o.a.d.h_2;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QiniuUploadModuleTest extends AppTestCase {
    private static final String MODULE = "QiniuUploadModule";

    /** A file of three chunks and a bit. */
    private File source(String name) throws Exception {
        // Seed 7 makes the content the same on every run.
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Every event from firstEvent onward must be a progress event. Their percent values come back
     * in order.
     */
    private List<Double> progressFrom(int firstEvent) {
        List<Double> progress = new ArrayList<>();
        List<Object[]> emitted = host.getEmitted();
        for (Object[] event : emitted.subList(firstEvent, emitted.size())) {
            assertEquals(QiniuUploadModule.UPLOAD_PROGRESS_NOTIFICATION, event[0]);
            progress.add((Double) ((ReadableMap) event[1]).toHashMap().get("percent"));
        }
        return progress;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadStoresTheFileWithRisingProgress() throws Exception {
        File file = source("photo.jpg");
        // nanoTime keeps the key, and so the resume record, new.
        String key = "uploads/" + System.nanoTime() + ".jpg";
        Reply reply = host.call(MODULE, "upload", key, "token", file.getPath());
        // Completion and progress are delivered on the main looper.
        idle();

        assertTrue(reply.toString(), reply.isSettled());
        assertNull(reply.errorCode);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(h_2.b, key).toPath()));
        List<Double> progress = progressFrom(0);
        // Four reports, rising strictly, with the last exactly 1.0.
        assertEquals(4, progress.size());
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(1.0, progress.get(3), 0);
    }

    @Test
    public void cancelledUploadRejectsAndTheNextOneResumes() throws Exception {
        File file = source("video.mp4");
        String key = "uploads/" + System.nanoTime() + ".mp4";
        Reply first = host.call(MODULE, "upload", key, "token", file.getPath());
        // Runs only the first queued task, so one progress report is out before the cancel.
        shadowOf(Looper.getMainLooper()).runOneTask();
        double firstProgress = progressFrom(0).get(0);
        Reply cancel = host.call(MODULE, "cancelUpload");
        assertTrue(cancel.isSettled());
        idle();
        // A cancel rejects with "-2" and leaves nothing stored.
        assertEquals("-2", first.errorCode);
        assertFalse(new File(h_2.b, key).exists());

        // Marks where the second upload's events begin.
        int seen = host.getEmitted().size();
        // The same key and file path, so the key generator yields the same resume record.
        Reply second = host.call(MODULE, "upload", key, "token", file.getPath());
        idle();
        assertNull(second.errorCode);
        // A first report above the cancelled upload's first shows that the upload resumed instead
        // of restarting.
        assertTrue(progressFrom(seen).get(0) > firstProgress);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(h_2.b, key).toPath()));
    }

    @Test
    public void uploadOfAMissingFileRejects() throws Exception {
        Reply reply = host.call(MODULE, "upload", "missing", "token", new File(app.getCacheDir(), "none").getPath());
        idle();
        // A missing source file rejects with "-3".
        assertEquals("-3", reply.errorCode);
    }
}
