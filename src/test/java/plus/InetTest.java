/*
 * Each test starts its own server on the loopback address and drives a program's getline and print
 * redirection against it, through /inet/tcp file names or an HTTP URL. Port 0 lets the system pick
 * a free port.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/** TCP and HTTP on 127.0.0.1, each test with its own server. */
class InetTest {

  @Test
  void tcpClient() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // An echo server: each line comes back upper-cased until the client closes the connection.
      CompletableFuture.runAsync(() -> {
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
          for (String x; null != (x = in.readLine()); ) {
            out.println(x.toUpperCase());
          }
        } catch (Exception e) {
          // the client has gone
        }
      });
      String f = "/inet/tcp/0/127.0.0.1/" + server.getLocalPort();
      // Printing to f sends ping, getline reads the reply from the same name, and close ends the
      // connection so the echo loop stops.
      assertEquals("PING\n", Plus.run("BEGIN { f = \"" + f + "\"; print \"ping\" > f; getline reply < f; print reply; close(f) }").out());
    }
  }

  @Test
  void tcpServer() throws Exception {
    int port;
    // Finds a free port by opening and closing a socket; the program then listens on it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Runs in the background because getline waits for a client.
    CompletableFuture<Plus> run = CompletableFuture.supplyAsync(() -> Plus.run(
        "BEGIN { f = \"/inet/tcp/" + port + "/0/0\"; getline line < f; print \"got \" line > f; close(f) }"));
    Socket s = null;
    // Up to 100 attempts, 100 ms apart, until the program's listener accepts.
    for (int i = 0; 100 > i && null == s; ++i) {
      try {
        s = new Socket("127.0.0.1", port);
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
    try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
      c.getOutputStream().write("hi\n".getBytes());
      assertEquals("got hi", in.readLine());
    }
    // After close the program ends with status 0.
    assertEquals(0, run.get().status());
  }

  @Test
  void http() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] body = "one\ntwo\n".getBytes();
      boolean found = "/t.txt".equals(x.getRequestURI().getPath());
      // Only /t.txt is found; other paths get 404, where -1 means no body.
      x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      x.getResponseBody().write(found ? body : new byte[0]);
      x.close();
    });
    server.start();
    try {
      String u = "http://127.0.0.1:" + server.getAddress().getPort();
      // getline reads the body line by line; the loop stops once it no longer returns a positive
      // value.
      assertEquals("one\ntwo\n", Plus.run("BEGIN { u = \"" + u + "/t.txt\"; while ((getline line < u) > 0) print line }").out());
      Plus r = Plus.run("BEGIN { print (getline line < \"" + u + "/none\") }");
      // For a missing page getline returns -1, and the response code goes to the error text.
      assertEquals("-1\n", r.out());
      assertTrue(r.err().contains("HTTP responseCode: 404"), r.err());
    } finally {
      // The server is stopped even when an assertion fails.
      server.stop(0);
    }
  }

} // InetTest
