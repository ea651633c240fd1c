/*
 * Runs a parsed program. run evaluates the BEGIN statements, then reads records from each named
 * file in turn and evaluates every rule on each, then END, then closes all streams. eval
 * dispatches on the node's class to op, function calls, Java invocations, variables and closures,
 * and returns anything else unchanged. Loops stop through two shared exceptions, BREAK and
 * CONTINUE, which loop catches, while return throws a ReturnException past them. nextRecord keeps
 * its place in the file list between calls, so the main loop and a getline with no source read
 * from one input.
 */
package plus.eval;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import plus.BiBase;
import plus.concurrent.AtomicMap;
import plus.exception.ReturnException;
import plus.io.TextReader;
import plus.lex.Node;
import plus.lex.Parser;
import plus.runtime.BuiltInVar;
import plus.variable.Frame;

/**
 *
 * Eval - runs a parsed program: BEGIN, the rules for each record, END
 *
 */
public final class Eval extends EvalFunc {

  /**
   * One shared instance each, with no stack trace, so throwing is cheap; loop tells them apart by
   * identity, so a new instance per throw would escape loop.
   */
  private static final RuntimeException BREAK = new RuntimeException("break", null, false, false) {
  };
  private static final RuntimeException CONTINUE = new RuntimeException("continue", null, false, false) {
  };
  /**
   * files is set by run and walked by fileIndex; mainInput is null between files; nr counts
   * records over all files.
   */
  private String[] files = {};
  private int fileIndex;
  private TextReader mainInput;
  private int nr;

  public Eval(Parser tree) {
    sTree = tree;
    Frame._clear();
  }

  /** Runs the program over the files named, standard input when none. */
  public void run(String... files) throws IOException {
    // An empty list becomes the single name "-", which io.getReader is given like any file name.
    this.files = (0 == files.length) ? new String[] {"-"} : files;
    BuiltInVar.NR.set(0);
    // BEGIN runs before any input is opened.
    eval(sTree.begin.toArray());
    // A program with neither rules nor END reads no input.
    if (!sTree.rules.isEmpty() || !sTree.end.isEmpty()) {
      Object[] rules = sTree.rules.toArray();
      // Each record is set before the rules run, so $0, the fields and NF already describe it.
      for (String x; null != (x = nextRecord()); ) {
        setRecord(x);
        eval(rules);
      }
    }
    // END runs even when there was no record; closeAll comes after END so output that END writes
    // is closed with the rest.
    eval(sTree.end.toArray());
    io.closeAll();
  }

  /**
   * Gives the next line over all files, or null when they are used up. At the end of one file
   * mainInput becomes null and the loop opens the next: with files {"a", "b"} and "a" empty, the
   * first call reads null from "a", then returns the first line of "b".
   */
  private String nextRecord() throws IOException {
    while (true) {
      if (null == mainInput) {
        if (files.length <= fileIndex) {
          return null;
        }
        mainInput = io.getReader("<", files[fileIndex++]);
      }
      String x = mainInput.readLine();
      if (null != x) {
        // The count is pre-incremented, so the first record is NR 1, and it does not restart for a
        // new file.
        BuiltInVar.NR.set(++nr);
        return x;
      }
      mainInput = null;
    }
  }

  @Override
  Object eval(Object x) {
    if (x instanceof Object[]) {
      return eval((Object[]) x);
    } else if (x instanceof Node.Op) {
      return op((Node.Op) x);
    } else if (x instanceof Node.Call) {
      return callFunction(((Node.Call) x).name, ((Node.Call) x).args);
    } else if (x instanceof Node.Invoke) {
      return invoke((Node.Invoke) x);
    } else if (x instanceof Node.YyVariable) {
      // This also covers NAME, a subclass, so a plain name gives its variable's value.
      Node.YyVariable v = (Node.YyVariable) x;
      return getValue(v.name, mkIndex(v.index));
    } else if (x instanceof Node.FnI) {
      return closure(((Node.FnI) x).name);
    }
    return x; // a literal
  }

  /** A nested function's declaration stores its closure under its short name. */
  private Object closure(String name) {
    // The declaration is found by name in the parser's function table; its "@Concurrent"
    // annotation selects ConcurrentFunction.
    Function x = Arrays.asList(sTree.func.get(name).annotation).contains("@Concurrent")
        ? new ConcurrentFunction(null, name, EMPTY_ARRAY)
        : new Function(null, name, EMPTY_ARRAY);
    Frame._putLocalVar(x.getName(), x);
    return x;
  }

  /**
   * x[0] is the source kind, "" for the main input, x[1] the file or command, x[2] the target
   * variable or null. Gives 1 for a line, 0 at end and -1 on IOException; NR advances only for
   * main input.
   */
  private Object getline(Object[] x) {
    String r;
    try {
      r = "".equals(x[0]) ? nextRecord() : io.getReader((String) x[0], str(eval(x[1]))).readLine();
    } catch (IOException e) {
      return -1;
    }
    if (null == r) {
      return 0;
    } else if (null == x[2]) {
      setRecord(r);
    } else {
      Node.YyVariable v = (Node.YyVariable) x[2];
      _putValue(v.name, mkIndex(v.index), "=", r);
    }
    return 1;
  }

  /** An invocation without parentheses is a method value. */
  private Object invoke(Node.Invoke x) {
    Object obj;
    // A NAME is a script variable holding the object; anything else is taken by its text as a
    // class name, and static methods are then called on the Class.
    if (x.obj instanceof Node.NAME) {
      obj = eval(x.obj);
    } else {
      try {
        obj = Class.forName(x.obj.toString());
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("undefined: '" + x.obj + "." + x.name + "'");
      }
    }
    if (!x.isMethod) {
      return new Function(obj, x.name, EMPTY_ARRAY);
    }
    Object r = BiBase._invoke(obj, x.name, evalArgs(x.args));
    // A null result, as from a void method, becomes "".
    return (null == r) ? "" : r;
  }

  /** Runs a loop body; true when it breaks. */
  private boolean loop(Object body) {
    // CONTINUE only ends this pass; any other exception, ReturnException included, goes on up.
    try {
      eval(body);
    } catch (RuntimeException e) {
      if (BREAK == e) {
        return true;
      } else if (CONTINUE != e) {
        throw e;
      }
    }
    return false;
  }

  private Object op(Node.Op o) {
    Object[] x = o.x;
    switch (o.op) {
      case "if":
        if (truth(eval(x[0]))) {
          eval(x[1]);
        } else if (null != x[2]) {
          eval(x[2]);
        }
        return "";
      case "while":
        while (truth(eval(x[0])) && !loop(x[1])) {
          // the body ran
        }
        return "";
      case "for":
        // x[0] starts, x[1] is the condition or null for none, x[3] the body, and x[2] steps after
        // every pass that did not break, a continued pass too.
        for (eval(x[0]); (null == x[1] || truth(eval(x[1]))) && !loop(x[3]); eval(x[2])) {
          // the body ran
        }
        return "";
      case "in": {
        // The keys of an array, the indexes of an Object[].
        Node.YyVariable v = (Node.YyVariable) x[0];
        Object a = eval(x[1]);
        // The keys are copied into an array before the body runs; a value that is neither kind
        // gives no passes.
        Object[] keys = (a instanceof AtomicMap) ? ((AtomicMap) a).keySet().toArray()
            : (a instanceof Object[]) ? IntStream.range(0, ((Object[]) a).length).boxed().toArray() : EMPTY_ARRAY;
        for (Object k : keys) {
          _putValue(v.name, mkIndex(v.index), "=", k);
          if (loop(x[2])) {
            break;
          }
        }
        return "";
      }
      case "break":
        throw BREAK;
      case "continue":
        throw CONTINUE;
      case "return":
        throw new ReturnException((null == x[0]) ? "" : eval(x[0]));
      case "print":
        return print(x);
      case "getline":
        return getline(x);
      case "&&":
        return (truth(eval(x[0])) && truth(eval(x[1]))) ? 1 : 0;
      case "||":
        return (truth(eval(x[0])) || truth(eval(x[1]))) ? 1 : 0;
      case "!":
        return truth(eval(x[0])) ? 0 : 1;
      // x[1] is true for postfix: with i at 5, i++ gives 5 and ++i gives 6, stored as a double.
      case "++", "--": {
        Node.YyVariable v = (Node.YyVariable) x[0];
        String index = mkIndex(v.index);
        double d = num(getValue(v.name, index));
        Object n = _putValue(v.name, index, "=", d + ("++".equals(o.op) ? 1 : -1));
        return (Boolean) x[1] ? d : n; // postfix gives the old value
      }
      case "=", "+=", "-=", "*=", "/=", "%=": {
        Node.YyVariable v = (Node.YyVariable) x[0];
        return _putValue(v.name, mkIndex(v.index), o.op, eval(x[1]));
      }
      case "+", "-", "*", "/", "%":
        // One operand is the unary form; +"3" still converts, giving 3.0.
        if (1 == x.length) {
          double d = num(eval(x[0]));
          return "-".equals(o.op) ? -d : d;
        }
        return arith(o.op, eval(x[0]), eval(x[1]));
      default: {
        // Any other op falls to the last branch and tests for inequality.
        int c = compare(eval(x[0]), eval(x[1]));
        boolean b = switch (o.op) {
          case "<" -> 0 > c;
          case "<=" -> 0 >= c;
          case ">" -> 0 < c;
          case ">=" -> 0 <= c;
          case "==" -> 0 == c;
          default -> 0 != c;
        };
        return b ? 1 : 0;
      }
    }
  }

  private Object print(Object[] x) {
    Object[] args = (Object[]) x[0];
    // With no arguments $0 is printed; values are joined by one blank and end with a newline.
    Object[] vals = (0 == args.length) ? new Object[] {getValue("$", "0")} : evalArgs(args);
    String text = Arrays.stream(vals).map(EvalVar::str).collect(Collectors.joining(" ", "", "\n"));
    try {
      return io.print((String) x[1], str(eval(x[2])), text);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

} // Eval
