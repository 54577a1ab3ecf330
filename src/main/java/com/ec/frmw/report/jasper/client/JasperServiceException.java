package com.ec.frmw.report.jasper.client;

/**
 * A Jasper report could not be rendered by the Jasper services client.
 */
public class JasperServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries the underlying failure as its cause.
	 */
	public JasperServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
