// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

import java.util.Map;

/** Upload options: params, mime type, crc flag, progress handler, cancellation signal. */
public final class ia {
  public final Map<String, String> a;
  public final String b;
  public final boolean c;
  public final T d;
  public final K e;

  public ia(Map<String, String> params, String mimeType, boolean checkCrc, T progressHandler,
      K cancellationSignal) {
    a = params;
    b = mimeType;
    c = checkCrc;
    d = progressHandler;
    e = cancellationSignal;
  }
}
