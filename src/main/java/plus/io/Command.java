package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Writer;

/**
 * Commands run through sh -c: "cmd" | getline reads their output, print | "cmd" writes their input.
 */
final class Command {

  private Command() {
  }

  static InputStream processReader(String cmd) throws IOException {
    Process p = start(cmd);
    // The command gets end of input at once.
    p.getOutputStream().close();
    return p.getInputStream();
  }

  /**
   * The command's output reaches this program's standard output; closing the writer waits for the
   * command.
   */
  static Writer processWriter(String cmd) throws IOException {
    Process p = start(cmd);
    // The output is copied on its own thread so that the command cannot block on a full pipe while
    // the script writes to it.
    Thread copier = new Thread(() -> {
      try {
        p.getInputStream().transferTo(System.out);
        System.out.flush();
      } catch (IOException e) {
        System.err.println("plus.Command: " + e.getMessage());
      }
    });
    copier.start();
    return new StreamWriter(p.getOutputStream()) {
      @Override
      public void close() throws IOException {
        // Closing its input lets the command end; the join makes sure all output is copied before
        // close returns.
        super.close();
        try {
          copier.join();
          p.waitFor();
        } catch (InterruptedException e) {
          throw new InterruptedIOException(cmd);
        }
      }
    };
  }

  private static Process start(String cmd) throws IOException {
    // The command's error output goes to this program's standard error.
    return new ProcessBuilder("sh", "-c", cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
  }

} // Command
