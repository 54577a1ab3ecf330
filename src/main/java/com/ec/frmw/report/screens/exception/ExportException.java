package com.ec.frmw.report.screens.exception;

/**
 * Exception thrown when a generated report cannot be exported to its export path.
 */
public class ExportException extends ReportException {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the export failure as its cause.
   */
  public ExportException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
