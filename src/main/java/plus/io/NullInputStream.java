package plus.io;

import java.io.InputStream;

/**
 * An input stream that is always at its end (/dev/null).
 */
final class NullInputStream extends InputStream {

  /**
   * It has no state, so one shared instance serves.
   */
  static final NullInputStream THIS = new NullInputStream();

  private NullInputStream() {
  }

  @Override
  public int read() {
    return -1;
  }

} // NullInputStream
