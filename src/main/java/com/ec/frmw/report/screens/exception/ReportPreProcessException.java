package com.ec.frmw.report.screens.exception;

/**
 * Has no no-argument constructor, so every instance must carry a message.
 */
public class ReportPreProcessException extends ReportException
{
	//	 --- [Constants] -----------------------------------------------------------

	  private static final long serialVersionUID = 1L;

	  //	 --- [Constructors] --------------------------------------------------------
	  
	  /**
	   * Construct with a string message and a throwable 
	   * @param message
	   * @param throwable
	   */
	  public ReportPreProcessException( String message, Throwable throwable )
	  {
	    // Keeps the cause so the underlying failure stays in the stack trace.
	    super( message, throwable );
	  }
	  
	  /**
	   * Construct with a string message 
	   * @param message
	   */
	  public ReportPreProcessException( String message )
	  {
	    super( message );
	  }

}
