package oracle.retail.xenvironment.update;

/**
 * Thrown when the Register Update Readiness Tracker holds no registers.
 */
public class EmptyTrackerException extends Exception {

  /**
   * Checked exception, so callers must handle an empty tracker separately from a false readiness
   * result.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   * 
   * @param message
   */
  public EmptyTrackerException(String message) {
    super(message);
  }

  /**
   * Constructor
   * 
   * @param message
   * @param cause
   */
  public EmptyTrackerException(String message, Throwable cause) {
    super(message, cause);
  }
}
