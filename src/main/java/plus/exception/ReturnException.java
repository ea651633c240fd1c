package plus.exception;

/**
 * Carries the value of a return statement out of the function body.
 */
@SuppressWarnings("serial")
public class ReturnException extends RuntimeException {

  /**
   * Transient: the value is any script object, and exceptions are serializable.
   */
  private final transient Object value;

  public ReturnException(Object value) {
    super(null, null, false, false); // no stack trace: it is no error
    this.value = value;
  }

  public Object value() {
    return value;
  }

} // ReturnException
