/*
 * Tests run small programs through Plus.run and compare captured stdout, stderr and exit status.
 * They cover number formatting, records read from files, stdin or a -f program file, loops and
 * arrays, user functions with a second parameter list, and error reporting.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Programs, records, control flow and user functions. */
class PlusTest {

  @Test
  void program() {
    Plus r = Plus.run("BEGIN { x = 3; y = x * 2 + 1; print \"y is\", y; print 10 / 4, 7 % 3, \"a\" \"b\" }");
    assertEquals("y is 7\n2.5 1 ab\n", r.out());
    // 1/3 prints six significant digits, and -6/3 prints as an integer.
    assertEquals("0.333333 -2\n", Plus.run("BEGIN { print 1 / 3, -6 / 3 }").out());
  }

  @Test
  void recordsAndFields(@TempDir Path dir) throws Exception {
    // n sums $2 over every record. Only b 7 and c 9 pass $2 > 5, and END prints NR 3 and n = 3+7+9
    // = 19.
    String program = "{ n += $2 } $2 > 5 { print $1 } END { print NR, n }";
    Path f = Files.writeString(dir.resolve("in.txt"), "a 3\nb 7\nc 9\n");
    assertEquals("b\nc\n3 19\n", Plus.run("", program, f.toString()).out());
    assertEquals("b\nc\n3 19\n", Plus.run("a 3\nb 7\nc 9\n", program).out());
    Path p = Files.writeString(dir.resolve("p.plus"), "{ print NF }");
    assertEquals("2\n", Plus.run("x y\n", "-f", p.toString()).out());
  }

  @Test
  void controlFlowAndArrays() {
    Plus r = Plus.run("BEGIN { for (i = 1; i <= 5; i++) a[i] = i * i; for (k in a) s += a[k]; print s\n"
        + " a[1, 2] = 5; a[12] = 7; print a[1, 2], a[12]\n"
        + " while (1) { j++; if (j == 2) continue; else if (j > 3) break; print j }; print --j, j-- }");
    // The squares 1, 4, 9, 16 and 25 sum to 55, and a[1, 2] and a[12] stay distinct keys. The
    // while loop prints 1, skips 2, prints 3 and breaks at 4. Then --j gives 3, and j-- also
    // yields 3.
    assertEquals("55\n5 7\n1\n3\n3 3\n", r.out());
  }

  @Test
  void userFunctions() {
    assertEquals("3628800\n",
        Plus.run("function fact(n) { if (n <= 1) return 1; return n * fact(n - 1) }  BEGIN { print fact(10) }").out());
    // n sits in the second list and is passed nothing, so n++ makes it 1 and the result is "x"
    // joined with 1.
    assertEquals("x1\n",
        Plus.run("function f(a)(n: Integer, s: String) { n++; return a s n } BEGIN { print f(\"x\") }").out());
    // An Array parameter lets the callee fill the caller's array b.
    assertEquals("k\n",
        Plus.run("function fill(arr: Array) { arr[\"k\"] = 1 } BEGIN { fill(b); for (k in b) print k }").out());
  }

  @Test
  void userFunctionErrors() {
    // Passing more arguments than z declares fails with exactly one error line.
    Plus r = Plus.run("function z() { return 1 }  BEGIN { print z(5) }");
    assertNotEquals(0, r.status());
    assertEquals(1, r.err().lines().count());
    // An untyped local is reported as uninitialized on stderr, yet the call still returns 4.
    r = Plus.run("function g(a)(t) { return a } BEGIN { print g(4) }");
    assertTrue(r.err().contains("uninitialized Function Parameter: g( t )"));
    assertEquals("4\n", r.out());
  }

  @Test
  void syntaxErrorNamesTheLine() {
    Plus r = Plus.run("BEGIN {\n x = (1 + \n}");
    assertNotEquals(0, r.status());
    assertTrue(r.err().contains("line 2"), r.err());
  }

  @Test
  void comparisonIsNumericOnlyWhenBothLookNumeric() {
    // 10 and 9 both look numeric, so they compare as numbers. String constants compare as strings,
    // as does abc against 5. An unset x equals both 0 and "".
    Plus r = Plus.run("10 9 abc\n", "{ print ($1 > $2), (\"10\" < \"9\"), ($3 > 5), (x == 0), (x == \"\") }");
    assertEquals("1 0 1 1 1\n", r.out());
  }

} // PlusTest
