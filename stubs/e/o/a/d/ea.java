// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder.
package e.o.a.d;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Upload manager. An upload stores the file as "<bucket>/<key>", one chunk a step on the main
 * looper (as an asynchronous upload would answer there): before each chunk it reads the
 * cancellation signal, after each it records the offset and reports progress. With a recorder an
 * interrupted upload resumes from its record; the record goes when the upload is done. Every
 * outcome, failures included, reaches the completion handler.
 */
public final class ea {
  static final int CHUNK_SIZE = 64 * 1024;

  private final h_2 config;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public ea(h_2 config) {
    this.config = config;
  }

  public void a(String filePath, String key, String token, q completion, ia options) {
    handler.post(() -> {
      File file = new File(filePath);
      if (!file.isFile()) {
        completion.a(key, new g(-3, "no such file: " + filePath), null);
        return;
      }
      if (token == null || token.isEmpty()) {
        completion.a(key, new g(401, "no upload token"), null);
        return;
      }
      String record = config.keyGenerator == null ? key : config.keyGenerator.a(key, file);
      File part = new File(config.bucket, key + ".part");
      long offset = 0;
      byte[] saved = config.recorder == null ? null : config.recorder.a(record);
      if (saved != null) {
        offset = Long.parseLong(new String(saved, StandardCharsets.UTF_8));
      }
      if (offset > part.length()) {
        offset = 0;
      }
      uploadChunk(file, key, part, record, offset, completion, options);
    });
  }

  private void uploadChunk(File file, String key, File part, String record, long offset, q completion,
      ia options) {
    if (options.e != null && options.e.a()) {
      completion.a(key, new g(-2, "cancelled"), null);
      return;
    }
    try {
      if (offset < file.length() || !part.exists()) {
        FileUtils.forceMkdirParent(part);
        int size = (int) Math.min(CHUNK_SIZE, file.length() - offset);
        byte[] chunk = new byte[size];
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             RandomAccessFile out = new RandomAccessFile(part, "rw")) {
          in.seek(offset);
          in.readFully(chunk);
          out.setLength(offset);
          out.seek(offset);
          out.write(chunk);
        }
        long next = offset + size;
        if (config.recorder != null) {
          config.recorder.a(record, Long.toString(next).getBytes(StandardCharsets.UTF_8));
        }
        if (options.d != null) {
          options.d.a(key, file.length() == 0 ? 1 : next / (double) file.length());
        }
        handler.post(() -> uploadChunk(file, key, part, record, next, completion, options));
        return;
      }
      File stored = new File(config.bucket, key);
      FileUtils.deleteQuietly(stored);
      FileUtils.moveFile(part, stored);
      if (config.recorder != null) {
        config.recorder.b(record);
      }
      completion.a(key, new g(200, null),
          new JSONObject().put("key", key).put("fsize", stored.length()));
    } catch (IOException | JSONException e) {
      completion.a(key, new g(-1, e.getMessage()), null);
    }
  }
}
