// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

import java.io.File;

/** Configuration, made by its builder a_2. */
public final class h_2 {
  /** The default bucket folder: the setting upload.bucket, else upload-bucket in the temp folder. */
  public static final File b = new File(System.getProperty("upload.bucket",
      new File(System.getProperty("java.io.tmpdir"), "upload-bucket").getPath()));

  /** The bucket folder that uploads are stored in. */
  final File bucket;
  final J recorder;
  final n keyGenerator;

  private h_2(a_2 builder) {
    bucket = builder.bucket;
    recorder = builder.recorder;
    keyGenerator = builder.keyGenerator;
  }

  public static final class a_2 {
    private File bucket = b;
    private J recorder;
    private n keyGenerator;

    // Network settings (connect timeout, retries, response timeout, secure transport, parallel
    // chunks): the local bucket has no network, so they change nothing.
    public a_2 b(int seconds) {
      return this;
    }

    public a_2 a(int times) {
      return this;
    }

    public a_2 c(int seconds) {
      return this;
    }

    public a_2 b(boolean https) {
      return this;
    }

    public a_2 a(boolean concurrent) {
      return this;
    }

    /** Destination bucket folder. */
    public a_2 d(File bucket) {
      this.bucket = bucket;
      return this;
    }

    /** Recorder and key generator: with them an interrupted upload resumes. */
    public a_2 a(J recorder, n keyGenerator) {
      this.recorder = recorder;
      this.keyGenerator = keyGenerator;
      return this;
    }

    public h_2 a() {
      return new h_2(this);
    }
  }
}
