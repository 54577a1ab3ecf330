/*
 * A ReportException subtype with no state of its own; its two constructors forward a message and
 * an optional cause unchanged.
 */
package com.ec.frmw.report.screens.model.ejb.exception;

import com.ec.frmw.report.screens.exception.ReportException;

public class StoreReportException extends ReportException {

	private static final long serialVersionUID = 1L;
	
	public StoreReportException(String message) {
        super(message);
    }

    public StoreReportException(String message, Throwable cause) {
        super(message, cause);
    }

}
