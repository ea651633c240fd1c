package plus.io;

import java.io.OutputStream;

/**
 * An output stream that drops what it is given (/dev/null).
 */
final class NullOutputStream extends OutputStream {

  static final NullOutputStream THIS = new NullOutputStream();

  private NullOutputStream() {
  }

  @Override
  public void write(int b) {
  }

} // NullOutputStream
