package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.util.Map;

public abstract class ReportJobAdapter extends AbstractJobInstance {
	
	/**
	 * The execution order doubles as the report item number returned by getReportItemNo.
	 */
	public ReportJobAdapter(long reportNo, int executionOrder) throws ReportException {
		super(reportNo, executionOrder);
	}
	
	public int getReportItemNo() {
		return executionOrder;
	}
	
	public Map<String, ReportParameter> getReportParameters() { 
		return reportDefinition.getParameters();
	}
	
	/**
	 * <p>run method that wraps the execute command. Any exception will be wrapped as a StoreReportException.
	 * Do not override this method. If anything fails, it will not be handled properly in constraint to other java classes.
	 */
	@Override
	public final String execute(UserEvent userEvent) throws StoreReportException {
		try {
			return run(userEvent);
		} catch (ReportException e) {
			throw new StoreReportException("Failure while executing report job instance.", e);
		}
	}
	
	/**
	 * should be implemented in subclasses instead of the execute method.
	 */
	public abstract String run(UserEvent userEvent) throws ReportException;

}
