// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

import org.json.JSONObject;

/** Completion handler: the upload's outcome, and the stored object's description on success. */
public interface q {
  void a(String key, g info, JSONObject response);
}
