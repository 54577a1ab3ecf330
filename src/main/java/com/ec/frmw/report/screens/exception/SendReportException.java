package com.ec.frmw.report.screens.exception;

/**
 * ReportException to throw when there is an error during
 * message tranfer
 * 
 *  
 */
public class SendReportException extends
                                 ReportException {

  /**
   * Fixed serial version for this serializable exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Default construct to use
   */
  public SendReportException() {
    // Carries no message or cause; the type alone signals a transfer failure.
    super();
  }

  /**
   * Construct with a string message
   * @param message
   */
  public SendReportException(String message) {
    super(message);
  }
  
  /**
   * Construct with a string message and a throwable 
   * @param message
   * @param throwable
   */
  public SendReportException(String message, Throwable throwable) {
    super(message, throwable);
  }
  
  /**
   * Construct with a throwable
   * @param throwable
   */
  public SendReportException(Throwable throwable) {
    super(throwable);
  }

}
