package plus.io;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a local port; each connect waits for a client.
 */
final class InetServerSocket extends ServerSocket implements Connectable {

  InetServerSocket(int port) throws IOException {
    super(port);
  }

  @Override
  public ReadWriteable connect() throws IOException {
    InetHelper.Client x = new InetHelper.Client();
    // implAccept connects the new Client, so accepted and outgoing connections are the same type.
    implAccept(x);
    return x;
  }

} // InetServerSocket
