package plus.concurrent;

import plus.variable.DelegateVar;

/**
 * A number cell that starts at 0.
 */
@SuppressWarnings("serial")
public class AtomicNumber extends DelegateVar {

  /**
   * Every cell begins as the number 0, not a string.
   */
  public AtomicNumber() {
    super(0);
  }

} // AtomicNumber
