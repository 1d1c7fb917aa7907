// Stand-in for a shaded IO library that no registry serves under this name: hands on to
// commons-io, UTF-8 throughout; writes make the parent folders as needed.
package shaded.io.file.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
  public static String readFileToString(File file) throws IOException {
    return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  public static void deleteFile(File file) throws IOException {
    FileUtils.forceDelete(file);
  }

  public static void writeStringToFile(File file, String data) throws IOException {
    writeStringToFile(file, data, false);
  }

  public static void writeStringToFile(File file, String data, boolean append) throws IOException {
    FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8, append);
  }

  public static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
    FileUtils.copyInputStreamToFile(source, destination);
  }
}
