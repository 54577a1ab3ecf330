package com.ec.frmw.report.screens.exception;

/**
 * ReportException thrown when a report needs 
 * to be printed and the technical possibility 
 * for printing does not exist.
 * 
 *  
 */
public class PrintReportException extends
                                  ReportException {

  /**
   * Fixed serial version for this serializable exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Default constructor to use
   */
  public PrintReportException() {
    // Carries no message or cause, so the caller must tell from the type alone that printing is
    // unavailable.
    super();
  }

  /**
   * Construct with a string message
   * @param message
   */
  public PrintReportException(String message) {
    super(message);
  }
  
  /**
   * Construct with a string message and a throwable 
   * @param message
   * @param throwable
   */
  public PrintReportException(String message, Throwable throwable) {
    super(message, throwable);
  }
  
  /**
   * Construct with a throwable
   * @param throwable
   */
  public PrintReportException(Throwable throwable) {
    super(throwable);
  }

}
