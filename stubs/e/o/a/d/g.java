// Part of a small stand-in for the upload SDK whose obfuscated names the upload module calls: the
// served SDK lacks the builder calls the module makes and its cloud cannot be reached here, so this
// one stores files in a local bucket folder (see ea).
package e.o.a.d;

/** Response info: status 200 on success; -1 an I/O error, -2 cancelled, -3 no such file, 401 no token. */
public final class g {
  public final int a;
  public final String b;

  public g(int statusCode, String error) {
    a = statusCode;
    b = error;
  }

  public boolean a() {
    return a == 200;
  }
}
