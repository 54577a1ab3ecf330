package com.ec.frmw.report.screens.model.ejb.exception;

import com.ec.frmw.report.screens.exception.ReportException;

/**
 * Report exception type for a report definition that cannot be read.
 */
public class ReportDefinitionException extends ReportException {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes a message only; no cause is kept.
	 */
	public ReportDefinitionException(String message) {
        super(message);
    }

}
