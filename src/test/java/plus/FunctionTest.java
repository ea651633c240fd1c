/*
 * Runs programs that declare functions and checks their output; a second parenthesized list after
 * the parameters names locals.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Var-args, references, nested and anonymous functions, closures. */
class FunctionTest {

  @Test
  void valueVarArgs() {
    // With no arguments the loop never runs and t prints as 0.
    assertEquals("6 0\n", Plus.run(
        "function sum(xs: Number...)(t, k) { for (k in xs) t += xs[k]; return t }  BEGIN { print sum(1, 2, 3), sum() }").out());
  }

  @Test
  void arrayVarArgs() {
    // Counts keys across both arrays: two in a and one in b.
    assertEquals("3\n", Plus.run("function keys(arrs: Array...)(n, i, k) { for (i in arrs) for (k in arrs[i]) n++; return n }"
        + " BEGIN { a[\"x\"] = 1; a[\"y\"] = 1; b[\"z\"] = 1; print keys(a, b) }").out());
  }

  @Test
  void referenceVarArgs() {
    // Ref arguments are written through, so x goes from 1 to 2 and a["k"] from 5 to 6.
    assertEquals("2 6\n", Plus.run("function incr(refs: Ref...)(i) { for (i in refs) refs[i] = refs[i] + 1 }"
        + "  BEGIN { x = 1; a[\"k\"] = 5; incr(x, a[\"k\"]); print x, a[\"k\"] }").out());
  }

  @Test
  void nestedFunctionAndClosure() {
    // inner.apply(1) sees x and y as 10 and 20 and gives 31; the direct call inner(1) gives 1, so
    // x and y add nothing there.
    assertEquals("31 1\n", Plus.run("function outer(x)(y) { y = x * 2; function inner(z) { return x + y + z };"
        + " return inner.apply(1) \" \" inner(1) }  BEGIN { print outer(10) }").out());
  }

  @Test
  void concurrentClosure() {
    // @Concurrent on the nested function makes its value a ConcurrentFunction.
    Plus r = Plus.run("function outer() {\n  @Concurrent\n  function inc(x) { return x + 1 }\n"
        + "  print inc.getClass()\n  return inc.apply(41)\n}\nBEGIN { print outer() }");
    assertEquals("class plus.eval.EvalFunc$ConcurrentFunction\n42\n", r.out());
    r = Plus.run("function outer() { function inc() { return 1 }; return inc.apply(5) } BEGIN { print outer() }");
    assertNotEquals(0, r.status());
    // Without the annotation apply fails, and the error uses the nested name qualified as
    // outer$inc.
    assertTrue(r.err().contains("outer$inc"), r.err());
  }

  @Test
  void anonymousFunctions() {
    // An anonymous function inside a block runs where it stands.
    assertEquals("now\nafter\n", Plus.run("BEGIN { function { print \"now\" }; print \"after\" }").out());
    // At top level an anonymous function joins the BEGIN actions in source order.
    assertEquals("b\nfirst\nc\n",
        Plus.run("BEGIN { print \"b\" } function { print \"first\" } BEGIN { print \"c\" }").out());
  }

  @Test
  void declarationWithoutBody() {
    Plus r = Plus.run("function ext(a, b);\nfunction u() { return 1 }\nBEGIN { ext(1, 2) }");
    assertNotEquals(0, r.status());
    // A declaration ending in ; has no body, so ext stays undefined.
    assertTrue(r.err().startsWith("[u]\n") && r.err().contains("undefined: 'ext'"), r.err());
  }

} // FunctionTest
