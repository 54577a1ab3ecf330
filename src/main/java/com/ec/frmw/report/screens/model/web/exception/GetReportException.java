/*
 * Report error carrying a message and an optional cause, both handed unchanged to the
 * ReportException constructors; it adds no state.
 */
package com.ec.frmw.report.screens.model.web.exception;

import com.ec.frmw.report.screens.exception.ReportException;

public class GetReportException extends ReportException {

	private static final long serialVersionUID = 1L;

	public GetReportException(String message) {
        super(message);
    }

    public GetReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
