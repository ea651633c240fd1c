package plus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import plus.eval.Eval;
import plus.lex.Parser;

/**
 * Main - starts a program: -f prog.plus [file ...] or 'program' [file ...].
 */
public final class Main {

  private Main() {
  }

  public static void main(String[] args) {
    System.exit(run(args));
  }

  /** Runs a program; gives the exit status. A script error is one line on stderr. */
  public static int run(String... args) {
    boolean isFile = 0 < args.length && "-f".equals(args[0]);
    // "-f" without a file name is a usage error, exit status 2.
    if (0 == args.length || isFile && 2 > args.length) {
      System.err.println("usage: java -jar plus.jar -f prog.plus [file ...] | 'program' [file ...]");
      return 2;
    }
    try {
      String program = isFile ? Files.readString(Path.of(args[1])) : args[0];
      // The arguments after the program are the input files.
      new Eval(new Parser(program)).run(Arrays.copyOfRange(args, isFile ? 2 : 1, args.length));
      return 0;
    } catch (Exception | Error e) {
      System.err.println(e);
      return 1;
    }
  }

} // Main
