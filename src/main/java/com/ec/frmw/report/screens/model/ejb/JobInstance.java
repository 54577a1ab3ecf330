/*
 * Contract for one report job that a factory builds from a class name: it holds a
 * ReportDefinition, runs against a user event to produce a text result, and exposes its format,
 * report number and execution order.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

public interface JobInstance{
		
	public String execute(UserEvent userEvent) throws StoreReportException;
	
	public void setReportDefinition(ReportDefinition reportDefinition)throws StoreReportException;
	
	public ReportDefinition getReportDefinition();
		
	public String getFormat();
	
	public long getReportNo();

	public int getExecutionOrder();

}
