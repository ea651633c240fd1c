package plus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens /inet/tcp/lport/host/rport names: rport 0 listens on lport, else a client connects.
 */
final class InetHelper {

  private InetHelper() {
  }

  static Connectable open(String file) throws IOException {
    // All text through "/inet/" is dropped: "/inet/tcp/8080/localhost/0" gives tcp, 8080,
    // localhost, 0.
    String[] a = file.replaceFirst("^.*?/inet/", "").split("/");
    if (4 != a.length || !"tcp".equals(a[0])) {
      throw new IOException("unsupported: " + file);
    }
    // A port that is not a number throws NumberFormatException, not IOException.
    int lport = Integer.parseInt(a[1]);
    int rport = Integer.parseInt(a[3]);
    return (0 == rport) ? new InetServerSocket(lport) : new Client(a[2], rport, lport);
  }

  /** A socket that is its own connection. */
  static final class Client extends Socket implements Connectable, ReadWriteable {
    Client() {
    } // accepted by InetServerSocket
    Client(String host, int port, int lport) throws IOException {
      // A null local address binds any address; lport 0 takes a free port.
      super(host, port, (InetAddress) null, lport);
    }

    @Override
    public ReadWriteable connect() {
      return this;
    }
  } // Client

} // InetHelper
