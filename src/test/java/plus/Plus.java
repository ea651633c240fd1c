/*
 * Swaps System.out, System.err and System.in for in-memory streams around one Main.run call, then
 * returns its status with the captured text. The finally block restores the real streams even when
 * Main.run throws, so later tests print normally.
 */
package plus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** Runs a program through Main, as the start command does, with its standard streams caught. */
record Plus(int status, String out, String err) {

  static Plus run(String stdin, String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    System.setIn(new ByteArrayInputStream(stdin.getBytes()));
    try {
      int status = Main.run(args);
      return new Plus(status, o.toString(), e.toString());
    } finally {
      System.setOut(out);
      System.setErr(err);
      System.setIn(in);
    }
  }

  /**
   * Runs with empty stdin and the program as the only argument.
   */
  static Plus run(String program) {
    return run("", program);
  }

} // Plus
