/*
 * Report error type that adds nothing to ReportException: both constructors pass a message, and
 * optionally the underlying cause, straight to the parent.
 */
package com.ec.frmw.report.screens.model.ejb.exception;

import com.ec.frmw.report.screens.exception.ReportException;

public class ReportPostProcessorException extends ReportException {

	private static final long serialVersionUID = 1L;
	
	public ReportPostProcessorException(String message) {
        super(message);
    }

    public ReportPostProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

}
