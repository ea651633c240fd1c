package plus.runtime;

/**
 * The built-in variables; toString is the value.
 */
public enum BuiltInVar {
  NR, NF, RESULT;

  /**
   * volatile, so a set on one thread is seen by readers on another.
   */
  private volatile Object value = "";

  public void set(Object x) {
    value = x;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

} // BuiltInVar
