/*
 * Dispatches script function calls: callFunction evaluates the argument nodes, then calls a user
 * function if the syntax tree's function table has the name, or else one of a fixed list of
 * built-in names. A user call opens a local frame and binds the arguments to parameters according
 * to their type flags. It then gives the remaining parameters default values and evaluates the
 * body, taking a ReturnException's value as the result. gsub and sub can write their result back
 * into a target variable. The nested classes wrap a variable element, or a function with a
 * captured local context, as Listener objects, and the concurrent variant runs calls one at a
 * time.
 */
package plus.eval;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import plus.BiBase;
import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Node.Func;
import plus.lex.Node.NAME;
import plus.lex.Node.YyVariable;
import plus.reflect.Listener;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.variable.Frame;

/**
 *
 * EvalFunc - Function evaluation
 *
 */
abstract class EvalFunc extends EvalVar {
  
  /**
   * One lock for the whole class, so calls through any ConcurrentFunction of any evaluator never
   * overlap.
   */
  private static final ReentrantLock SYNC = new ReentrantLock();
  /**
   * Binds arguments to parameters in order and returns how many parameters were bound; args are
   * the unevaluated nodes and vals their values at the same positions, e.g. params (a, rest...)
   * with 4 arguments give a = vals[0], rest = a 3-element array, result 2.
   */
  private int setUserCallParam(Func fn, Object[] args, Object[] vals) {
    assert null != args && null != vals;
    final int argslen = args.length;
    // Arguments passed to a function declared with no parameters are rejected before any binding.
    if (1 <= argslen && 0 == fn.argsLength) {
      throw new IllegalArgumentException(fn.name + Debug.objectOf(args));
    }
    int idx = 0;
    for (int k = 0; argslen > k; k++) {
      String id = fn.parm[idx].name;
      final int typ = fn.parm[idx].nType;
      if (Flags.isVarArgs(typ)) {
        // Sized for all remaining arguments; the inner loop advances k itself, so the outer loop
        // ends after this parameter.
        Object[] arr = new Object[argslen - k];
        int i = 0;
        while (argslen > k) {
          Object w;
          if (Flags.isReference(typ)) {
            // ARRAY[$x], VAR[$y]
            assert args[k] instanceof YyVariable;
            YyVariable x = (YyVariable) args[k];
            // A reference parameter keeps the variable's name and evaluated index, not just its
            // value, so the callee can read and write the caller's element through Reference.
            w = new Reference(x.name, mkIndex(x.index));
          } else if (!Flags.isArray(typ)) {
            w = vals[k];
          } else {
            // ARRAY[$x]
            assert args[k] instanceof NAME;
            NAME x = (NAME) args[k];
            // An array passed in varargs position is the object _VARIABLES._allocArray returns for
            // the caller's array name.
            w = _VARIABLES._allocArray(x.name);
          }
          arr[i] = w;
          ++k;
          ++i;
        }
        Frame._putLocalVar(id, arr);
      } else if (!Flags.isArray(typ)) {
        Frame._putLocalVar(id, vals[k]);
      } else {
        Object x = args[k];
        // A named array argument is bound to the parameter by the caller's array name; an argument
        // that is already an AtomicMap or Object[] needs no binding, and anything else is an
        // error.
        if (x instanceof NAME) {
          _VARIABLES._allocLocalArray(id, ((NAME) x).name);
        } else if (x instanceof AtomicMap || x instanceof Object[]) {
          // nothing, already array
        } else {
          throw new IllegalStateException("unmatch: " + Debug.objectOf(x));
        }
      }
      idx++;
    }
    // idx is the first unbound parameter, which setUserLocalVars starts from.
    return idx;
  }
  /**
   * Gives each parameter from ix onward a fresh default, so unpassed parameters act as locals:
   * varargs get EMPTY_ARRAY, arrays a new local array, integer or number types an AtomicNumber,
   * strings "", others 0.
   */
  private void setUserLocalVars(Func fn, int ix) {
    final int len = fn.parm.length;
    for (int i = ix; len > i; ++i) {
      String id = fn.parm[i].name;
      final int typ = fn.parm[i].nType;
      if (Flags.isVarArgs(typ)) {
        Frame._putLocalVar(id, EMPTY_ARRAY);
      } else if (Flags.isArray(typ)) {
        _VARIABLES._allocLocalArray(id, null);
      } else {
        Object w;
        if (Flags.isInteger(typ) || Flags.isNumber(typ)) {
          w = new AtomicNumber();
        } else if (Flags.isString(typ)) {
          w = "";
        } else {
          w = 0;
        }
        Frame._putLocalVar(id, w);
      }
    }
  }

  /**
   * Both paths also get the raw nodes, since reference and array parameters, the gsub/sub target
   * and split need them, not only the values.
   */
  Object callFunction(String name, Object[] args) {
    return sTree.func.containsKey(name)
        ? userFunction(name, args, evalArgs(args))
        : builtinFunction(name, args, evalArgs(args)); // for built-in
  }
  Object userFunction(String name, Object[] args, Object[] vals) {
    // The frame is opened before binding so parameters land in the callee's frame, not the
    // caller's.
    Frame._startLocal();
    Func fn = sTree.func.get(name);
    Object rs;
    try {
      setUserLocalVars(fn, setUserCallParam(fn, args, vals));
      rs = eval(fn.stmt);
    } catch (ReturnException ex) {
      // A return statement unwinds as ReturnException and its value becomes the result; without
      // one, the result is whatever eval of the body gives.
      rs = ex.value();
    } finally {
      // Closed on every way out, so a caller that goes on after an exception sees its own frame.
      Frame._endLocal();
    }
    return rs;
  }
  /**
   * The numeric conversions, close, assertEquals and assertTrue read vals[0] or pass the line
   * number; a name in no branch prints the sorted user function names to stderr and throws.
   */
  private Object builtinFunction(String name, Object[] args, Object[] vals) {
    if ("INDEX".equals(name)) {
      return 0 == vals.length ? null : _index(vals);
    }
    else if ("cat_".equals(name)) {
      return _cat(vals);
    }
    else if ("double".equals(name)) {
      return _double(vals[0]);
    }
    else if ("float".equals(name)) {
      return _float(vals[0]);
    }
    else if ("long".equals(name)) {
      return _long(vals[0]);
    }
    else if ("int".equals(name)) {
      return _int(vals[0]);
    }
    else if ("gsub".equals(name)) {
      vals = preGsub(args, vals);
      int cc = gsub(vals);
      // A third argument is the target variable; after the substitution its new text is copied
      // into it from BuiltInVar.RESULT.
      if (2 < vals.length) {
        postGsub((YyVariable) args[2]);
      }
      return cc;
    }
    else if ("sub".equals(name)) {
      vals = preGsub(args, vals);
      int cc = sub(vals);
      if (2 < vals.length) {
        postGsub((YyVariable) args[2]);
      }
      return cc;
    }
    else if ("split".equals(name)) {
      return _split(args, vals);
    }
    else if ("close".equals(name)) {
      return _close(vals[0]);
    }
    else if ("fflush".equals(name)) {
      return _fflush(vals);
    }
    else if ("assertEquals".equals(name)) {
      return assertEquals(scriptLineNumber(), vals);
    }
    else if ("assertTrue".equals(name)) {
      return assertTrue(scriptLineNumber(), vals);
    }
    System.err.println(new TreeSet<>(sTree.func.keySet()));
    throw new IllegalArgumentException("undefined: '" + name + "'");
  }
  /**
   * Requires the target to be a variable node; for the whole record $[0], vals is cut to two
   * entries, so the operation runs as if no target were given and postGsub is skipped.
   */
  private Object[] preGsub(Object[] args, Object[] vals) {
    if (2 < args.length) {
      if (!(args[2] instanceof YyVariable x)) {
        throw new IllegalArgumentException("Target must be a variable. "
            + args[2] + " " + args[2].getClass());
      }
      if ("$[0]".equals(x.toString())) {
        vals = Arrays.copyOf(vals, 2);
      }
    }
    return vals;
  }
  private void postGsub(YyVariable e) {
    String x = BuiltInVar.RESULT.toString();
    // Stores RESULT's text into the target with plain assignment at the target's evaluated index.
    _putValue(e.name, mkIndex(e.index), "=", x);
  }

  /**
   * {UT Function} Encodes a Variable into a Reference to preserve it's context.
   */
  static protected class Reference extends Listener {
    private final String name, index;
    private Object value;

    /**
     * The value is read once here; apply returns this snapshot until update writes through.
     */
    Reference(String name, String index) {
      this.name = name;
      this.index = index;
      this.value = _getRefValue(name, index);
    }
    @Override
    public Object apply(Object... x) {
      return value;
    }
    @Override
    public Object update(Object x) {
      // Writes to the caller's variable and keeps the stored value so later apply calls see it.
      return value = _putRefValue(name, index, x);
    }
    @Override
    public String toString() {
      return name + "[" + index + "] " + value;
    }

  } // Reference

  /**
   * {UT Function} The user-defined function.
   */
  protected class Function extends Listener {
    private final Object obj;
    private final String name;
    private final Object[] args;
    private final AtomicMap closure;

    Function(Object obj, String name, Object[] args) {
      this.obj = obj;
      this.name = name;
      // The arguments are stored for calls without parameters, and the local context current at
      // creation is captured as the closure.
      this.args = args.clone();
      this.closure = Frame._cloneLocalContext();
    }
    @Override
    public Object apply(Object... params) {
      // An empty call reuses the stored arguments; any given parameters replace them all.
      Object[] arr = 0 == params.length ? args : params;
      // Installs the captured context before the call so the body sees the variables in scope at
      // creation.
      Frame._startNewContext(closure);
      // With no target object the name is a script function and one array serves as both nodes and
      // values; otherwise the call goes reflectively to obj.
      return null == obj ? EvalFunc.this.userFunction(name, arr, arr)
          : BiBase._invoke(obj, name, arr);
    }
    @Override
    public Object call() {
      return apply(args);
    }
    @Override
    public String getName() {
      // Strips everything through the last '$', e.g. "Outer$fn" prints as "fn".
      return name.replaceFirst("^.*[$]", ""); // for print
    }
    @Override
    public String toString() {
      return name;
    }

  } // Function

  /**
   * {UT Function} The concurrent user-defined function.
   */
  protected class ConcurrentFunction extends Function {
    ConcurrentFunction(Object obj, String name, Object[] args) {
      super(obj, name, args);
    }
    @Override
    public Object apply(Object... a) {
      // Holding the lock across super.apply serializes both the context switch and the call.
      SYNC.lock();
      try {
        return super.apply(a);
      } finally {
        SYNC.unlock();
      }
    }

  } // ConcurrentFunction

} // EvalFunc
