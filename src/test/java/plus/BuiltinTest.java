/*
 * Each test runs a small program through Plus.run and checks its output, its error text and its
 * status.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Built-in functions, assertions and calls into Java. */
class BuiltinTest {

  @Test
  void conversions() {
    // int truncates toward zero, so -3.9 gives -3; long reads the leading 12 of "12abc".
    assertEquals("3 -3 12 5 0.25\n",
        Plus.run("BEGIN { print int(3.9), int(-3.9), long(\"12abc\"), double(\"2.5\") * 2, float(1) / 4 }").out());
  }

  @Test
  void gsubAndSub() {
    // With no target, gsub works on $0 and returns the count, four o's here.
    assertEquals("4 f00 b00\n", Plus.run("foo boo\n", "{ n = gsub(/o/, \"0\"); print n, $0 }").out());
    // sub replaces only the first match and & inserts the matched text; the regex \. matches only
    // a literal dot.
    assertEquals("1 [a]aa\nx-y-z\n", Plus.run(
        "BEGIN { s = \"aaa\"; print sub(/a/, \"[&]\", s), s; t = \"x.y.z\"; gsub(/\\./, \"-\", t); print t }").out());
    // Changing $0 splits the fields again, so $2 shows the new text.
    assertEquals("2 b0 b0 b0\n", Plus.run("bo bo\n", "{ n = gsub(/o/, \"0\", $0); print n, $0, $2 }").out());
    Plus r = Plus.run("BEGIN { gsub(/a/, \"b\", \"lit\") }");
    assertNotEquals(0, r.status());
    assertTrue(r.err().contains("Target must be a variable."), r.err());
  }

  @Test
  void split() {
    // Without a separator, split breaks on runs of whitespace, so "x  y" gives two parts.
    assertEquals("3 ac\n2 y\n", Plus.run(
        "BEGIN { n = split(\"a:b:c\", p, \":\"); print n, p[1] p[3]; print split(\"x  y\", q), q[2] }").out());
    // A one-argument split is rejected while parsing, at the closing brace.
    assertEquals("java.lang.IllegalArgumentException: syntax error at line 1: '}', split needs a string and an array\n",
        Plus.run("BEGIN { split(\"a b\") }").err());
  }

  @Test
  void undefinedFunction() {
    Plus r = Plus.run("function b() {} function a() {} BEGIN { nosuch(1) }");
    assertNotEquals(0, r.status());
    // The defined function names come first, sorted: b is declared before a.
    assertEquals("[a, b]\njava.lang.IllegalArgumentException: undefined: 'nosuch'\n", r.err());
  }

  @Test
  void assertions() {
    assertEquals("ok\n", Plus.run("BEGIN { assertEquals(4, 2 + 2); assertTrue(1 < 2); print \"ok\" }").out());
    Plus r = Plus.run("BEGIN {\n x = 1\n assertEquals(\"a\", \"b\")\n}");
    assertNotEquals(0, r.status());
    // The error names the line of the failing assertion.
    assertTrue(r.err().contains("line 3"), r.err());
  }

  @Test
  void callsIntoJava() {
    assertEquals("ABC 7\n", Plus.run("BEGIN { s = \"abc\"; print s.toUpperCase(), java.lang.Math.max(3, 7) }").out());
    // The : Integer after the call gives the result its type.
    assertEquals("43\n", Plus.run("BEGIN { n = java.lang.Integer.parseInt(\"42\"): Integer; print n + 1 }").out());
    // A method named without parentheses is a value, invoked later by call.
    assertEquals("3\n", Plus.run("BEGIN { s = \"abc\"; f = s.length; print f.call() }").out());
    Plus r = Plus.run("BEGIN { s = \"abc\"; print s.nosuch() }");
    assertNotEquals(0, r.status());
    assertTrue(r.err().contains("nosuch"), r.err());
  }

} // BuiltinTest
