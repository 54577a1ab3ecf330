package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import org.apache.log4j.Logger;

/**
 * The abstract implementation of a job instance. Contains
 * implementation of basic and shared methods for all 
 * specific impelmentations of this class.
 * 
 *  
 */
public abstract class AbstractJobInstance implements
                                         JobInstance {

  // define global variables
  protected Logger       log                = Logger.getLogger( getClass() );
  /**
   * Read once when the instance is built; a later change of log level has no effect on it.
   */
  protected boolean      isDebug            = log.isDebugEnabled();
  protected long         reportNo;
  protected int          executionOrder;  
  protected ReportDefinition       reportDefinition;
  /**
   * Never assigned here, so the warning in getFormat shows 0 unless a subclass sets it.
   */
  protected long        report_definition_no;

  /**
   * @param i_reportNo
   * @param i_executionOrder
   */
  public AbstractJobInstance( long i_reportNo, int i_executionOrder ) {
    reportNo = i_reportNo;
    
    executionOrder = i_executionOrder;
  }

  /**
   * Execute this job instance
   * @param userEvent
   * @return Identifier for job.
   * @throws StoreReportException
   *  
   */
  public abstract String execute( UserEvent userEvent ) throws StoreReportException;
  
  /**
   * Get report definition
   * @return ReportDefinition
   * 
   */
  public ReportDefinition getReportDefinition() {
    return reportDefinition;
  }  

  /**
   * Retrieve a parameter from the report definition
   * See the ReportDefinition class docs for more details
   * 
   * @param parameterName
   * @return String the value for the given parameter.
   */
  public String getValue( String parameterName ) {
    // Throws NullPointerException if no definition is set or the parameter is missing; it does not
    // fall back to a default.
    return reportDefinition.getParameter( parameterName ).getValue();
  }

  /**
   * Set the report definition
   * @param reportDefinition
   */
  public void setReportDefinition( ReportDefinition reportDefinition ) {
    this.reportDefinition = reportDefinition;
  }

  /**
   * Get the format to produce the report in.
   * 
   * @return String format to use, pdf when none is given. 
   * 
   */
  public String getFormat() {
    if ( isDebug ) {
      log.debug( "Setting format on report to.." );
    }

    String format = "pdf";

    // get format from parameter list
    ReportParameter p = reportDefinition.getParameter( "FORMAT" );
    // A FORMAT parameter with a null value keeps "pdf" without logging the warning.
    if (p != null ) {
      String value = p.getValue();
      
      if (value !=null) {
        // Normalised so that " PDF " and "pdf" compare equal.
        format = value.trim().toLowerCase();
      }
      
    } else {
      log.warn( "Format is not specified for report definition " + report_definition_no + ". Using a default format of pdf. " );
    }
    if ( isDebug ) {
      log.debug( format );
    }
    return format;
  }
  
  
  /**
   * 
   * @return reportNo
   *  
   */
  public long getReportNo() {    
    return reportNo;
  }  
  
  /**
   * Get the execution order of the job.
   * 
   * @return int execution order for this job instance
   * 
   */
  public int getExecutionOrder(){
    return executionOrder;
  }
}
