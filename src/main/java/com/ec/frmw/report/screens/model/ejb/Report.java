/*
 * Holds one report of a report set while it is prepared and run. This includes settings fixed by
 * the constructor; group, name, accept status, format and schedule fields set later; a map of
 * named parameters; the jobs that produce its outputs; and collected error messages. The
 * collections are created in the constructor and never replaced, and the getters return the live
 * map and list, so callers that add to them change this report. toString renders all of it,
 * including each job's definition, for logging.
 */
package com.ec.frmw.report.screens.model.ejb;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Report {
	protected long reportNo;

	protected String reportVersion;

	protected String printerPath;

	protected String reportGroupCode;

	protected String reportRunableName;

	protected String acceptStatus;

	protected boolean send;
	
	protected String exportPath;
	
	/**
	 * Keyed by parameter name; adding the same name again replaces the earlier parameter.
	 */
	protected Map<String, ReportParameter> parameterMap;

	protected List<JobInstance> jobInstanceList;

	protected String format;
	
	protected boolean archive;

	// The REPORT_SET_SCHEDULE_NO for this repport
	protected int scheduleNo;

	// The calculated daytime or enddate to be potentaially used in the report/distribution
	protected Date scheduleDate;
	
	/**
	 * Filled by addErrorMessage and read back only as one joined string.
	 */
	protected List<String> errorMessages;

	/**
	 * Group code, runnable name, accept status and format stay null, and scheduleNo stays zero,
	 * until their setters are called.
	 */
	public Report(long reportNo, String reportVersion, String printerPath, boolean send, String exportPath, boolean archive) {
		parameterMap = new HashMap<String, ReportParameter>();
		jobInstanceList = new ArrayList<JobInstance>();
		this.reportNo = reportNo;
		this.reportVersion = reportVersion;
		this.printerPath = printerPath;
		this.send = send;
		this.archive = archive;
		this.exportPath = exportPath;
		this.errorMessages = new ArrayList<String>();

	}

	/**
	 * The name given here is the key and need not match any name held inside the parameter itself.
	 */
	public void addReportParameter(String name, ReportParameter parameter) {
		parameterMap.put(name, parameter);
	}

	public void addReportParameters(Map<String, ReportParameter> parameters) {
		parameterMap.putAll(parameters);
	}

	public List<JobInstance> getJobInstanceList() {
		return jobInstanceList;
	}

	/**
	 * Appends rather than replaces, so calling it twice keeps the jobs of both lists, duplicates
	 * included.
	 */
	public void addJobInstanceList(List<JobInstance> jobInstanceList) {
		this.jobInstanceList.addAll(jobInstanceList);
	}

	public long getReportNo() {
		return reportNo;
	}

	public String getReportVersion() {
		return reportVersion;
	}

	public String getPrinterPath() {
		return printerPath;
	}

	public boolean isSend() {
		return send;
	}

	public String getReportGroupCode() {
		return reportGroupCode;
	}

	public void setReportGroupCode(String reportGroupCode) {
		this.reportGroupCode = reportGroupCode;
	}

	public String getReportRunableName() {
		return reportRunableName;
	}

	public void setReportRunableName(String reportRunableName) {
		this.reportRunableName = reportRunableName;
	}

	public String getAcceptStatus() {
		return acceptStatus;
	}

	public void setAcceptStatus(String acceptStatus) {
		this.acceptStatus = acceptStatus;
	}

	public Map<String, ReportParameter> getParameterMap() {
		return parameterMap;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getScheduleNo() {
		return scheduleNo;
	}

	public void setScheduleNo(int scheduleNo) {
		this.scheduleNo = scheduleNo;
	}

	public Date getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	/**
	 * Collects the distinct formats of all jobs, so two jobs that share a format give a set of
	 * one, and a report with no jobs gives an empty set. The report's own format field is not
	 * included.
	 */
	public Set<String> getReportItemFormats(){
		Set<String> reportFormatSet = new HashSet<String>();

		for (JobInstance jobInstance : this.getJobInstanceList())
			reportFormatSet.add(jobInstance.getFormat());

		return reportFormatSet;
	}

	public String getExportPath() {
		return exportPath;
	}

	public boolean isArchive() {
		return archive;
	}
	
	public void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
	}
	
	public String getErrorMessagesAsString() {
		// Joins messages in insertion order with a dashed separator line between them; no messages
		// give an empty string, and one message gives that message alone.
		return String.join("\n---------\n", errorMessages);
	}
	
	public String toString(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		pw.println("Report");
		pw.println("------------------------------------");
		pw.println("ReportNo: "+reportNo);
		pw.println("ReportVersion: "+reportVersion);
		pw.println("reportGroupCode: "+reportGroupCode);
		pw.println("reportRunableName: "+reportRunableName);
		pw.println("printerPath: "+printerPath);
		pw.println("send: "+send);
		pw.println("exportPath: "+exportPath);
		pw.println("archive: "+archive);
		pw.println("AcceptStatus: "+acceptStatus);
		pw.println("Scheduler number: "+scheduleNo);
		pw.println("Scheduler date: "+scheduleDate);
		pw.println();
		// Parameters print in HashMap iteration order, which need not be the order they were
		// added.
		for(String name: parameterMap.keySet()){
			ReportParameter reportParameter = parameterMap.get(name);
			pw.println("\tParameter: "+name + "\t["+ reportParameter+"]");	
		} 
		pw.println();
		for(JobInstance jobInstance: jobInstanceList){
			// Each job is shown through the text form of its ReportDefinition, not the job object
			// itself.
			pw.println("\tJobInstance: \n"+jobInstance.getReportDefinition());
		}
		pw.println("====================================");
		return sw.toString();
	}
}
