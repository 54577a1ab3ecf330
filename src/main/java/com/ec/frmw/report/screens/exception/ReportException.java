/*
 * Root of the report module's checked exceptions, with the four usual Exception constructors:
 * none, a message, a cause, or both.
 */
package com.ec.frmw.report.screens.exception;

/**
 * Base of the report module's checked exceptions.
 */
public class ReportException extends Exception {

  private static final long serialVersionUID = 1L;

  public ReportException() {
    super();
  }

  public ReportException(String message) {
    super(message);
  }

  public ReportException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public ReportException(Throwable throwable) {
    super(throwable);
  }

}
