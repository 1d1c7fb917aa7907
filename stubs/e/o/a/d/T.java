// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

/** Progress handler: the share of the file uploaded so far, from 0 to 1. */
public interface T {
  void a(String key, double percent);
}
