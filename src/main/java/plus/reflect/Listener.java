package plus.reflect;

/**
 * A value that a script can call: apply with arguments, call with none.
 */
public abstract class Listener {

  public abstract Object apply(Object... x);

  /**
   * call is apply with no arguments; a subclass only has to implement apply.
   */
  public Object call() {
    return apply();
  }

  public String getName() {
    return toString();
  }

  public Object update(Object x) {
    // Not updatable unless a subclass overrides this.
    throw new UnsupportedOperationException("update: " + this);
  }

} // Listener
