/*
 * A Writer that turns every write into a String and hands it to one OutputStream. A PrintStream
 * receives it through print, and any other stream receives bytes encoded with the charset name
 * given at construction. flush and close pass straight to the stream.
 */
package plus.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * Simple character output stream writer
 *
 */
public class StreamWriter extends Writer {

  private final String charsetName;
  private final OutputStream out;

  StreamWriter(OutputStream out) {
    this(out, Charset.defaultCharset().name());
  } // FileOutputStream
  StreamWriter(OutputStream out, String charsetName) {
    this.charsetName = charsetName;
    this.out = out;
  }
  StreamWriter(PrintStream out) {
    // No charset is needed, because write sends PrintStream text through print and never encodes
    // it here.
    this.charsetName = null;
    this.out = out;
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void write(@NotNull char[] buf, int off, int len) throws IOException {
    write(String.valueOf(buf, off, len));
  }
  @Override
  public void write(@NotNull String str) throws IOException {
    if (out instanceof PrintStream ps) {
      ps.print(str);
    } else {
      // The charset name is resolved on each write; an unknown name raises
      // UnsupportedEncodingException.
      out.write(str.getBytes(charsetName));
    }
  }
  @Override
  public void write(@NotNull String str, int off, int len) throws IOException {
    write(str.substring(off, off + len));
  }

  @Override
  public void write(@NotNull char[] buf) throws IOException {
    write(new String(buf));
  }
  @Override
  public void write(int c) throws IOException {
    // Only the low 16 bits of c are kept, as one UTF-16 unit.
    write(String.valueOf((char) c));
  }

} // StreamWriter
