package com.ec.frmw.report.screens.model.ejb;

import com.ec.frmw.report.screens.exception.ReportPreProcessException;

/**
 * 
 * ReportPreProcess
 * 
 * Custom pre process command interface to be implemented by reports that
 * need a pre process step.
 * 
 */

public interface ReportPreProcess {
	/**
	 * Returns the generated command to run.
	 * @param reportItem The report item that must be pre proccessed.
	 * @return The generated command to be run.
	 * @throws ReportPreProcessException
	 */
	public String execute(ReportItem reportItem) throws ReportPreProcessException;
	
}
