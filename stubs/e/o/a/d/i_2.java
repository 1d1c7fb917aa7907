// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** File recorder: one file a record in a folder, named from the record's name. */
public final class i_2 implements J {
  private final File directory;

  public i_2(String directory) throws IOException {
    this.directory = new File(directory);
    FileUtils.forceMkdir(this.directory);
  }

  @Override
  public void a(String name, byte[] data) {
    try {
      FileUtils.writeByteArrayToFile(recordFile(name), data);
    } catch (IOException ignored) {
      // Without a record the upload starts over next time.
    }
  }

  @Override
  public byte[] a(String name) {
    try {
      return FileUtils.readFileToByteArray(recordFile(name));
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public void b(String name) {
    FileUtils.deleteQuietly(recordFile(name));
  }

  private File recordFile(String name) {
    return new File(directory, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
  }
}
