// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

/** Recorder: keeps a resumable upload's record under a name. */
public interface J {
  void a(String name, byte[] data);

  /** The record, or null when there is none. */
  byte[] a(String name);

  void b(String name);
}
