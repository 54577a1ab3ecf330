package com.ec.frmw.report.screens.exception;

/**
 * Exception thrown when there is a problem merging 
 * report pdfs.
 *  
 */
public class MergeReportException extends
                                  ReportException {

  /**
   * Fixed serial version for this serializable exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Default construct to use
   */
  public MergeReportException() {
    // Carries no message or cause; use it only when the type alone says enough.
    super();
  }

  /**
   * Construct with a string message
   * @param message
   */
  public MergeReportException(String message) {
    super(message);
  }
  
  /**
   * Construct with a string message and a throwable 
   * @param message
   * @param throwable
   */
  public MergeReportException(String message, Throwable throwable) {
    super(message, throwable);
  }
  
  /**
   * Construct with a throwable
   * @param throwable
   */
  public MergeReportException(Throwable throwable) {
    super(throwable);
  }

}
