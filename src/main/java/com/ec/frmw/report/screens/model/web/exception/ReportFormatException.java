/*
 * Report error thrown by the format helper for an unknown content type or a failed lookup query;
 * both constructors only forward message and cause.
 */
package com.ec.frmw.report.screens.model.web.exception;

import com.ec.frmw.report.screens.exception.ReportException;

public class ReportFormatException extends ReportException {

	private static final long serialVersionUID = 1L;

	public ReportFormatException(String message) {
        super(message);
    }

    public ReportFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
