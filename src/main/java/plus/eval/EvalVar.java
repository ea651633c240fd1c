/*
 * Holds the interpreter's data and value rules: the current record and its fields, the script
 * line, I/O, and conversion to number and string, truth, comparison and arithmetic. Named
 * variables live in Frame scopes chosen by depth, 0 for the current one and 1 for the caller's;
 * arrays are AtomicMaps keyed by strings, with several subscripts joined by SUBSEP. $ bypasses
 * Frame: $0 is the record and $n a field, and writing either keeps record, fields and NF in step.
 * Subclasses supply eval of one node; the helpers for built-in functions take values already
 * evaluated.
 */
package plus.eval;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import plus.concurrent.AtomicMap;
import plus.io.Io;
import plus.lex.Node;
import plus.lex.Parser;
import plus.runtime.BuiltInVar;
import plus.util.NumHelper;
import plus.variable.Frame;

/**
 *
 * EvalVar - Variables, fields and the built-in functions' work
 *
 */
abstract class EvalVar {

  static final Object[] EMPTY_ARRAY = {};
  static final Variables _VARIABLES = new Variables();
  /** A value that looks numeric; the empty string is 0. */
  private static final Pattern RX_NUMERIC =
      Pattern.compile("\\s*([-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?)?\\s*");
  /**
   * Joins several subscripts into one key, so a[1,2] is stored under "1", the separator, "2".
   */
  private static final String SUBSEP = "\034";
  final Io io = new Io();
  Parser sTree;
  /**
   * The fields hold $1 to $NF in order, record holds $0; setRecord and _putValue change them
   * together.
   */
  private final List<String> fields = new ArrayList<>();
  private String record = "";
  private int lineNumber;

  abstract Object eval(Object x);

  /**
   * lineNumber is set before each statement runs, so scriptLineNumber names the statement in
   * progress; a list has no value of its own, hence "".
   */
  Object eval(Object[] stmts) {
    for (Object x : stmts) {
      if (x instanceof Node.Root) {
        lineNumber = ((Node.Root) x).linenumber;
      }
      eval(x);
    }
    return "";
  }

  Object[] evalArgs(Object[] args) {
    Object[] x = new Object[args.length];
    for (int i = 0; args.length > i; ++i) {
      x[i] = eval(args[i]);
    }
    return x;
  }

  /**
   * No subscripts give "", which every lookup here takes to mean a plain variable.
   */
  String mkIndex(Object[] index) {
    return (0 == index.length) ? "" : _index(evalArgs(index));
  }

  int scriptLineNumber() {
    return lineNumber;
  }

/* ----------------------------------------------------------------------- */
  /** The array under name in its frame at depth, made there when it is none yet. */
  static Object allocArray(String name, int depth) {
    // A missing or scalar value is replaced by a new empty map; a Java Object[] is kept as it is.
    AtomicMap scope = Frame._scope(name, depth);
    Object x = scope.get(name);
    if (!(x instanceof AtomicMap || x instanceof Object[])) {
      scope.put(name, x = new AtomicMap());
    }
    return x;
  }

  /**
   * Both sides become doubles: -7 % 3 gives -1.0, and division by zero gives Infinity or NaN, not
   * an error.
   */
  static Object arith(String op, Object a, Object b) {
    double x = num(a);
    double y = num(b);
    return switch (op) {
      case "+" -> x + y;
      case "-" -> x - y;
      case "*" -> x * y;
      case "/" -> x / y;
      default -> x % y;
    };
  }

  /** Numeric when both values look numeric, else by their strings. */
  static int compare(Object a, Object b) {
    // "10" and "9" compare as 10 > 9, but "10" and "9x" compare as strings, giving a negative
    // result.
    if (isNumeric(a) && isNumeric(b)) {
      double x = num(a);
      double y = num(b);
      return (x < y) ? -1 : (x > y) ? 1 : 0;
    }
    return str(a).compareTo(str(b));
  }

  private static boolean isNumeric(Object x) {
    // The regex lets blanks surround the number and makes the number itself optional, so "" and "
    // " count as numeric.
    return x instanceof Number || x instanceof CharSequence && RX_NUMERIC.matcher((CharSequence) x).matches();
  }

  static double num(Object x) {
    return NumHelper.doubleValue(x);
  }

  /** Integral numbers print without a decimal point, others with 6 significant digits. */
  static String str(Object x) {
    if (!(x instanceof Number)) {
      return String.valueOf(x);
    }
    double d = ((Number) x).doubleValue();
    // 3.0 gives "3", 1.0/3 gives "0.333333", 1234567.5 rounds to six digits and prints as
    // "1234570"; Infinity and NaN keep Double's text.
    return (d == (long) d) ? Long.toString((long) d) : !Double.isFinite(d) ? Double.toString(d)
        : new BigDecimal(d).round(new MathContext(6)).stripTrailingZeros().toPlainString();
  }

  static boolean truth(Object x) {
    // "0" and " 0.0 " are false, as is ""; "a" is true.
    return isNumeric(x) ? 0 != num(x) : !str(x).isEmpty();
  }

  /** Blank-separated words, as the fields of a record. */
  private static String[] fieldsOf(String x) {
    // Trimming first means leading or trailing blanks make no empty field: "  a b " gives ["a",
    // "b"].
    return words(x.trim(), "[ \t\n]+");
  }

  private static String[] words(String x, String regx) {
    // Empty input gives no words, where split would give one empty one.
    return x.isEmpty() ? new String[0] : x.split(regx, -1);
  }

/* ----------------------------------------------------------------------- */
  /** The caller's variable: name, or the element name[index]. */
  static Object _getRefValue(String name, String index) {
    // An index into a value that is not a map gives "", as does a missing value.
    Object x = Frame._scope(name, 1).get(name);
    if (!index.isEmpty()) {
      x = (x instanceof AtomicMap) ? ((AtomicMap) x).get(index) : null;
    }
    return (null == x) ? "" : x;
  }

  static Object _putRefValue(String name, String index, Object value) {
    if (index.isEmpty()) {
      Frame._scope(name, 1).put(name, value);
    } else {
      ((AtomicMap) allocArray(name, 1)).put(index, value);
    }
    return value;
  }

  Object getValue(String name, String index) {
    if ("$".equals(name)) {
      // The index is numeric; past NF the result is "".
      int i = (int) num(index);
      return (0 == i) ? record : (fields.size() >= i) ? fields.get(i - 1) : "";
    }
    if (index.isEmpty()) {
      // Built-in names are read only without an index, and before any frame.
      for (BuiltInVar x : BuiltInVar.values()) {
        if (x.name().equals(name)) {
          return x.toString();
        }
      }
    }
    Object x = Frame._scope(name, 0).get(name);
    if (!index.isEmpty()) {
      // Maps are indexed by the string key, an Object[] by its number.
      x = (x instanceof AtomicMap) ? ((AtomicMap) x).get(index)
          : (x instanceof Object[]) ? ((Object[]) x)[(int) num(index)] : null;
    }
    // An element that holds a Reference gives the caller's variable.
    return (x instanceof EvalFunc.Reference) ? ((EvalFunc.Reference) x).apply() : (null == x) ? "" : x;
  }

  /** Assigns with op (=, += ...); name $ sets a field. Gives the value assigned. */
  Object _putValue(String name, String index, String op, Object value) {
    if (!"=".equals(op)) {
      // The op's first character picks the arithmetic: "+=" with old value 2 and value 3 stores
      // 5.0.
      value = arith(op.substring(0, 1), getValue(name, index), value);
    }
    if ("$".equals(name)) {
      int i = (int) num(index);
      if (0 == i) {
        setRecord(str(value));
      } else {
        // Writing past NF pads with empty fields: with two fields, $4 = "x" gives NF 4 and a
        // record joined by single blanks.
        while (fields.size() < i) {
          fields.add("");
        }
        fields.set(i - 1, str(value));
        record = String.join(" ", fields);
        BuiltInVar.NF.set(fields.size());
      }
    } else if (index.isEmpty()) {
      Frame._scope(name, 0).put(name, value);
    } else {
      Object a = allocArray(name, 0);
      Object x = (a instanceof AtomicMap) ? ((AtomicMap) a).get(index) : ((Object[]) a)[(int) num(index)];
      // A Reference element passes the write on to its target instead of being replaced.
      if (x instanceof EvalFunc.Reference) {
        ((EvalFunc.Reference) x).update(value);
      } else if (a instanceof AtomicMap) {
        ((AtomicMap) a).put(index, value);
      } else {
        ((Object[]) a)[(int) num(index)] = value;
      }
    }
    return value;
  }

  void setRecord(String x) {
    record = x;
    fields.clear();
    fields.addAll(Arrays.asList(fieldsOf(x)));
    BuiltInVar.NF.set(fields.size());
  }

/* ----------------------------------------------------------------------- */
  String _cat(Object[] vals) {
    return Arrays.stream(vals).map(EvalVar::str).collect(Collectors.joining());
  }

  String _index(Object[] vals) {
    return Arrays.stream(vals).map(EvalVar::str).collect(Collectors.joining(SUBSEP));
  }

  Object _double(Object x) {
    return num(x);
  }

  Object _float(Object x) {
    return (float) num(x);
  }

  Object _long(Object x) {
    return (long) num(x);
  }

  Object _int(Object x) {
    return (int) num(x);
  }

  int gsub(Object[] vals) {
    return substitute(vals, true);
  }

  int sub(Object[] vals) {
    return substitute(vals, false);
  }

  /** With a target value the result goes to RESULT, else it replaces $0; & is the match. */
  private int substitute(Object[] vals, boolean isGlobal) {
    // vals[0] is the regex, vals[1] the replacement, vals[2] an optional target. sub("o", "[&]")
    // on "foo" gives "f[o]o" and 1; gsub gives "f[o][o]" and 2.
    Matcher m = Pattern.compile(str(vals[0])).matcher((2 < vals.length) ? str(vals[2]) : record);
    // quoteReplacement makes $ and backslash literal first; only then is & turned into the
    // whole-match reference.
    String replacement = Matcher.quoteReplacement(str(vals[1])).replace("&", "$0");
    StringBuffer sb = new StringBuffer();
    int n = 0;
    while ((isGlobal || 0 == n) && m.find()) {
      m.appendReplacement(sb, replacement);
      ++n;
    }
    m.appendTail(sb);
    // With a target, RESULT is set even when nothing matched; without one, $0 is reset only after
    // a match.
    if (2 < vals.length) {
      BuiltInVar.RESULT.set(sb);
    } else if (0 < n) {
      setRecord(sb.toString());
    }
    return n;
  }

  /** Splits into the array named by the second argument; gives the count. */
  int _split(Object[] args, Object[] vals) {
    String x = str(vals[0]);
    // A third argument is a regex separator; without it, blanks split as for fields.
    String[] a = (2 < vals.length) ? words(x, str(vals[2])) : fieldsOf(x);
    AtomicMap arr = (AtomicMap) allocArray(((Node.YyVariable) args[1]).name, 0);
    // Old contents go first; keys run "1" to the count.
    arr.clear();
    for (int i = 0; a.length > i; ++i) {
      arr.put(String.valueOf(i + 1), a[i]);
    }
    return a.length;
  }

  int _close(Object name) {
    try {
      // Closing a name with no open stream gives -1.
      return io.noStream(str(name)) ? -1 : io.close(str(name));
    } catch (IOException e) {
      return -1;
    }
  }

  int _fflush(Object[] vals) {
    try {
      return io.fflush(vals);
    } catch (IOException e) {
      return -1;
    }
  }

  int assertEquals(int line, Object[] vals) {
    // Compared as compare does, so "1" equals 1.0.
    if (0 != compare(vals[0], vals[1])) {
      throw new AssertionError("line " + line + ": expected <" + str(vals[0]) + "> but was <" + str(vals[1]) + ">");
    }
    return 1;
  }

  int assertTrue(int line, Object[] vals) {
    if (!truth(vals[0])) {
      throw new AssertionError("line " + line + ": assertTrue failed");
    }
    return 1;
  }

/* ----------------------------------------------------------------------- */
  /** Arrays passed by name: they resolve in the caller's frame or the globals. */
  static final class Variables {
    Object _allocArray(String name) {
      return allocArray(name, 1);
    }

    void _allocLocalArray(String id, String name) {
      // A null name gives a new empty local array; otherwise the local name holds the array found
      // or made in the caller's frame.
      Frame._putLocalVar(id, (null == name) ? new AtomicMap() : _allocArray(name));
    }
  } // Variables

} // EvalVar
