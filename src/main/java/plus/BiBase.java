package plus;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import plus.util.NumHelper;

/**
 * Calls of Java methods from a script.
 */
public final class BiBase {

  /** Marks an argument that does not fit a parameter. */
  private static final Object NO_MATCH = new Object();

  private BiBase() {
  }

  /**
   * Calls the public method of that name and arity on obj, a static one where obj is a Class; the
   * arguments are converted to the parameter types.
   */
  public static Object _invoke(Object obj, String name, Object[] args) {
    // A Class object selects static methods of that class; any other object selects instance
    // methods of its runtime class.
    boolean isStatic = obj instanceof Class;
    Class<?> c = isStatic ? (Class<?>) obj : obj.getClass();
    // getMethods gives only public methods, inherited ones included, in no set order. Among
    // overloads, the first whose arguments all convert is called.
    for (Method m : c.getMethods()) {
      Object[] a = (name.equals(m.getName()) && isStatic == Modifier.isStatic(m.getModifiers()))
          ? arguments(m, args) : null;
      if (null != a) {
        try {
          // A public method declared in a non-public class can fail with IllegalAccessException,
          // so it is called through a public type that declares it.
          return publicMethod(m).invoke(isStatic ? null : obj, a);
        } catch (InvocationTargetException e) {
          // Runtime exceptions and errors from the method reach the script unchanged; checked ones
          // are wrapped.
          Throwable t = e.getCause();
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          }
          if (t instanceof Error) {
            throw (Error) t;
          }
          throw new IllegalStateException(t);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalArgumentException("undefined method: " + c.getName() + "." + name);
  }

  /** The converted arguments, or null where they do not fit; var-args are gathered. */
  private static Object[] arguments(Method m, Object[] args) {
    Class<?>[] types = m.getParameterTypes();
    int n = types.length;
    boolean isVarArgs = m.isVarArgs();
    // Var-args need at least n - 1 arguments: with n = 3, two or more fit.
    if (isVarArgs ? n - 1 > args.length : n != args.length) {
      return null;
    }
    Object[] a = new Object[n];
    for (int i = 0; n > i; ++i) {
      if (isVarArgs && n - 1 == i) {
        Class<?> e = types[i].getComponentType();
        // The array is empty when no argument is left for the var-args part.
        Object arr = Array.newInstance(e, args.length - i);
        for (int j = i; args.length > j; ++j) {
          Object x = convert(args[j], e);
          if (NO_MATCH == x) {
            return null;
          }
          Array.set(arr, j - i, x);
        }
        a[i] = arr;
      } else if (NO_MATCH == (a[i] = convert(args[i], types[i]))) {
        return null;
      }
    }
    return a;
  }

  private static Object convert(Object x, Class<?> type) {
    // wrap maps a primitive to its wrapper (int to Integer); isInstance on a primitive class is
    // always false.
    Class<?> t = MethodType.methodType(type).wrap().returnType();
    if (t.isInstance(x)) {
      return x;
    } else if (!(x instanceof Number)) {
      return NO_MATCH;
    }
    // Numbers pass through double, so 3.7 gives int 3. Short, byte and char parameters never take
    // a converted number.
    double d = NumHelper.doubleValue(x);
    return (Integer.class == t) ? (Object) (int) d
        : (Long.class == t) ? (Object) (long) d
        : (Double.class == t) ? (Object) d
        : (Float.class == t) ? (Object) (float) d : NO_MATCH;
  }

  /** The same method on a public type, where the class that declares it is not public. */
  private static Method publicMethod(Method m) {
    // Only each superclass and its direct interfaces are searched; the original method is the
    // fallback.
    for (Class<?> c = m.getDeclaringClass(); null != c; c = c.getSuperclass()) {
      Class<?>[] interfaces = c.getInterfaces();
      Class<?>[] types = new Class<?>[interfaces.length + 1];
      types[0] = c;
      System.arraycopy(interfaces, 0, types, 1, interfaces.length);
      for (Class<?> t : types) {
        if (Modifier.isPublic(t.getModifiers())) {
          try {
            return t.getMethod(m.getName(), m.getParameterTypes());
          } catch (NoSuchMethodException e) {
            // not on this type
          }
        }
      }
    }
    return m;
  }

} // BiBase
