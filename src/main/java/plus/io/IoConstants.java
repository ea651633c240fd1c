package plus.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Constants classes for this package. */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
final class IoConstants {

  /** 8KiB buffer for reading binary streams */
  static final int DEFAULT_BYTE_BUFFER_SIZE = 8 * (1 << 10);
  /** 4KiB characters buffer for the text stream */
  static final int DEFAULT_CHAR_BUFFER_SIZE = 4 * (1 << 10);

  /** The default charset */
  static final String CHARSET_DEFAULT_NAME = Charset.defaultCharset().name();
  /** The UTF-8 charset */
  static final String CHARSET_UTF8_NAME = StandardCharsets.UTF_8.name();

  static final String PLATFORM_LINE_SEPARATOR =
      System.getProperty("line.separator");

  static final String SCHEME_URL_FILE = "file";

  static final Pattern START_WITH_INET_URL =  // Inet4, Inet6, or Netunix
      Pattern.compile("^(" + SCHEME_URL_FILE + "://)?/inet/");
  /** Disallow instantiation of this class. */
  private IoConstants() {
  }
}
