package com.ec.frmw.report.screens.model.ejb;

import com.ec.frmw.report.screens.exception.ReportPreProcessException;

import org.apache.log4j.Logger;

/**
 * Class for executing parameter pre processing.
 * 
 */
public class PreProcessCommand  {

  /**
   * Log4j. 
   */
  private Logger log = Logger.getLogger(getClass());
  
  /**
   * Contains the parameters for the preprocessing.
   */
  private ReportItem reportItem;
  
  /**
   * Name of the pre process class.
   */
  private String preProcessClassName;
  
  /**
   * Constructor.
   * 
   * @param item ReportItem
   * @param preProcessClassName
   */
  public PreProcessCommand(ReportItem item, String preProcessClassName) {
	this.reportItem = item;
	this.preProcessClassName = preProcessClassName;
  }
  
  /**
   * Execute the pre process.
   * 
   * @throws ReportPreProcessException
   */
  public void executePreProcessCommand() throws ReportPreProcessException {
	// Any precondition failure is reported with the same generic "not valid" message as a class
	// loading failure.
	if (this.isReadyToExecute()) {
	  try {
		  Class cls = Class.forName(preProcessClassName);
		  // The pre process class needs a public no-argument constructor and must implement
		  // ReportPreProcess; otherwise newInstance fails or a ClassCastException escapes
		  // unwrapped.
		  ReportPreProcess preProcess = (ReportPreProcess)cls.newInstance();
		  preProcess.execute(this.reportItem);
	  } catch (ClassNotFoundException e) {
		log.error("Could not instatiate prepreocess class: "+ preProcessClassName, e);
		throw new ReportPreProcessException("Pre process command not valid.");
	  } catch (InstantiationException e) {
		log.error("Could not instatiate prepreocess class: "+ preProcessClassName, e);
	    throw new ReportPreProcessException("Pre process command not valid.");
	  } catch (IllegalAccessException e) {
		log.error("Could not instatiate prepreocess class: "+ preProcessClassName, e);
	    throw new ReportPreProcessException("Pre process command not valid.");
	  }
	} else {
	  throw new ReportPreProcessException("Pre process command not valid.");
	}	
  }

  /**
   * @return true if we a ready to execute, i.e. all parameters are set.
   */
  private boolean isReadyToExecute() {
	// Requires a class name, a positive report number, at least one parameter and an execute order
	// of zero or more; a null reportItem throws NullPointerException.
	return (this.preProcessClassName != null
	    && this.reportItem.getReportNo() > 0
	    && this.reportItem.getParameters() != null
	    && this.reportItem.getParameters().size() > 0	
	    && this.reportItem.getExecuteOrder()>-1
	  );  
  }
  /**
   * 
   * @return  priority, the execute order of the report item
   */
  public long getPriority() { 
	  return this.reportItem.getExecuteOrder();
  }
}
