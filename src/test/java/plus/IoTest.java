/*
 * Tests drive the interpreter through Plus.run with program text and check what reaches stdout,
 * stderr and files under a JUnit temporary directory. Each case splices a temporary path into the
 * program source, so redirection, getline, close and fflush act on real files.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Print redirection, getline, close, fflush and commands. */
class IoTest {

  @Test
  void outputFiles(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("new/dir/f.txt");
    // The directories new/dir do not exist beforehand, so the expected file shows that redirection
    // creates them. The first print truncates, the second writes to the still-open stream, and
    // after close the >> reopens without truncating.
    Plus r = Plus.run("BEGIN { F = \"" + f + "\"; print \"a\" > F; print \"b\" > F; close(F); print \"c\" >> F\n"
        + " print \"e\" > \"/dev/stderr\"; print \"n\" > \"/dev/null\"; print \"d\" > \"-\"; print \"o\" > \"/dev/stdout\"\n"
        + " print fflush(), fflush(F), close(\"never-opened\") }");
    assertEquals("a\nb\nc\n", Files.readString(f));
    // fflush() and fflush(F) print 0, and closing a name never opened prints -1. Output to "-" and
    // /dev/stdout reaches stdout, while /dev/null output is dropped.
    assertEquals("d\no\n0 0 -1\n", r.out());
    assertEquals("e\n", r.err());
  }

  @Test
  void charsetInFileUrl(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("u.txt");
    // A file URL whose fragment names UTF-16; the same expression is used to write, close and
    // reread, and the file is then decoded as UTF-16.
    String url = "(\"file://\" F \"#UTF-16\")";
    Plus r = Plus.run("BEGIN { F = \"" + f + "\"; print \"é\" > " + url + "; close" + url
        + "; getline s < " + url + "; print s == \"é\" }");
    assertEquals("1\n", r.out());
    assertEquals("é\n", Files.readString(f, StandardCharsets.UTF_16));
  }

  @Test
  void input(@TempDir Path dir) throws Exception {
    Path f = Files.writeString(dir.resolve("in.txt"), "l1\nl2 x\n");
    Plus r = Plus.run("from stdin\n", "BEGIN { F = \"" + f + "\"; while ((getline line < F) > 0) print \"<\" line \">\"\n"
        + " print (getline line < F); close(F); getline < F; print $0, NF\n"
        + " print (getline x < \"" + dir.resolve("none") + "\"), (getline y < \"/dev/null\")\n"
        + " getline z < \"-\"; print z }");
    // After the loop hits end of file, another getline returns 0. After close, getline < F rereads
    // l1 into $0 with NF 1. A missing file gives -1, /dev/null gives 0, and "-" reads the test's
    // stdin.
    assertEquals("<l1>\n<l2 x>\n0\nl1 1\n-1 0\nfrom stdin\n", r.out());
    // A missing input file operand must give a nonzero status and an error quoting its path.
    r = Plus.run("", "{ print }", dir.resolve("none").toString());
    assertNotEquals(0, r.status());
    assertTrue(r.err().contains("'" + dir.resolve("none") + "'"), r.err());
  }

  @Test
  void commands() {
    // Both prints feed one sort command, and close ends it so a and b appear before hi. The
    // command getline reads only the first output line.
    assertEquals("a\nb\nhi\n", Plus.run("BEGIN { print \"b\" | \"sort\"; print \"a\" | \"sort\"; close(\"sort\");"
        + " \"echo hi; echo there\" | getline x; print x }").out());
  }

} // IoTest
