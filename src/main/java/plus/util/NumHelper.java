package plus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numbers of values.
 */
public final class NumHelper {

  private static final Pattern RX_LEADING_NUMBER =
      Pattern.compile("\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

  private NumHelper() {
  }

  /** A number's value, a string's leading number, else 0. */
  public static double doubleValue(Object x) {
    if (x instanceof Number) {
      return ((Number) x).doubleValue();
    }
    Matcher m = RX_LEADING_NUMBER.matcher(String.valueOf(x));
    // Leading blanks and a sign are allowed: " 12abc" gives 12, ".5e1" gives 5, "abc" and null
    // give 0.
    return m.lookingAt() ? Double.parseDouble(m.group().trim()) : 0;
  }

} // NumHelper
