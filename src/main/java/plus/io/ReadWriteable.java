package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection: a reader and a writer share it.
 */
interface ReadWriteable extends Closeable {

  /**
   * In Client, Socket's methods of the same signatures implement these.
   */
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

} // ReadWriteable
