// Stand-in for a shaded IO library that no registry serves under this name: hands on to
// commons-io, UTF-8 throughout.
package shaded.io.file.util;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {
  public static String readToString(InputStream input) throws IOException {
    return IOUtils.toString(input, StandardCharsets.UTF_8);
  }

  public static void closeQuietly(Closeable closeable) {
    IOUtils.closeQuietly(closeable);
  }
}
