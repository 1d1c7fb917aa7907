// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

import java.io.File;

/** Key generator: the recorder's name for the upload of a file under a key. */
public interface n {
  String a(String key, File file);
}
