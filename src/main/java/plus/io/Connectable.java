package plus.io;

import java.io.IOException;

/**
 * An opened /inet name; connect gives the connection.
 */
interface Connectable {

  /**
   * A listener blocks until a client connects; a client gives itself.
   */
  ReadWriteable connect() throws IOException;

} // Connectable
