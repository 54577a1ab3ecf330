/*
 * Carries one job instance's context to its pre-process commands: the report number, the execution
 * order and the combined parameter list. ReportGenerator fills these in before it creates the
 * commands.
 */
package com.ec.frmw.report.screens.model.ejb;

import java.util.List;

public class ReportItem {
	
	private List<ReportParameter> parameters;
	private long ReportNo;
	private String preProcessClassName;
	private long executeOrder;
	
	/**
	 * Always returns false.
	 */
	public boolean needsPreProcessing() { return false; }
	
	public List<ReportParameter> getParameters() {
		return parameters;
	}
	public void setParameters(List<ReportParameter> parameters) {
		this.parameters = parameters;
	}
	public long getReportNo() {
		return ReportNo;
	}
	public void setReportNo(long reportNo) {
		ReportNo = reportNo;
	}

	public String getPreProcessClassName() {
		return preProcessClassName;
	}

	public void setPreProcessClassName(String preProcessClassName) {
		this.preProcessClassName = preProcessClassName;
	}

	public long getExecuteOrder() {
		return executeOrder;
	}

	public void setExecuteOrder(long executeOrder) {
		this.executeOrder = executeOrder;
	}

}
