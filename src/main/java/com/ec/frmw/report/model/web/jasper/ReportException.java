/*
 * Signals report layout failures as a ViewEventException; the two-argument form appends the
 * cause's message directly to the text.
 */
package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.view.web.ViewEventException;

public class ReportException extends ViewEventException{
	
	private static final long serialVersionUID = -6713620391321198647L;
	
	ReportException(String txt) {
		super(txt);
	}

	ReportException(String txt, Throwable e) {
		super(txt + e.getMessage(), e);
	}

}
