package plus.util;

import java.util.Arrays;

/**
 * Readable forms of values, for messages.
 */
public final class Debug {

  private Debug() {
  }

  public static String objectOf(Object x) {
    // deepToString shows the contents of nested arrays instead of their identities.
    return (x instanceof Object[]) ? Arrays.deepToString((Object[]) x) : String.valueOf(x);
  }

} // Debug
