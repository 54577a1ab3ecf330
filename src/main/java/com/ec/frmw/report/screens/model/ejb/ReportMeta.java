/*
 * Describes a report run before it is stored. It holds the runnable and version, the output
 * settings (printer path, export path, send and archive flags), optional report-set references,
 * macro parameters, runnable parameters and report definitions. ReportGenerator gets it from
 * ReportMetaFactory and passes it to ReportService.createReport; toString gives a multi-line dump
 * used for debug logging.
 */
package com.ec.frmw.report.screens.model.ejb;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportMeta {
	
	protected long reportRunable;
	protected String reportRunableName;
	protected String reportVersion;
	protected String printerPath;
	protected String reportGroupCode;
	protected boolean send;
	protected boolean archive;
	protected String exportPath;
	protected String reportDateParameterName;
	protected Long reportSetGenSeqNo; //possible reference No to ReportMetaSet, this Report is part of
	protected Long reportSetRepRefNo; //possible reference No to ReportSet if part of dynamic ReportSet
	
	/**
	 * The collections start empty, so the constructor and the add methods can fill them without
	 * null checks. Their getters return these same objects, so a change a caller makes alters this
	 * metadata.
	 */
	protected Map<String,ReportParameter> macroParameters = new HashMap<String,ReportParameter>();
	protected Map<String,ReportParameter> reportRunableParameterMap = new HashMap<String,ReportParameter>();
	protected List<ReportDefinition> reportDefinitionList = new ArrayList<ReportDefinition>();
	
	@Override
	public String toString() {
		// Map entries are printed in HashMap iteration order, not insertion order.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		pw.println("ReportMeta");
		pw.println("------------------------------------");
		pw.print("ReportRunable: "); pw.println(this.reportRunable);
		pw.print("ReportRunableName: "); pw.println(this.reportRunableName);
		pw.print("ReportVersion: "); pw.println(this.reportVersion);
		pw.print("reportGroupCode: "); pw.println(this.reportGroupCode);
		pw.print("printerPath: "); pw.println(this.printerPath);
		pw.print("send: "); pw.println(this.send);
		pw.print("archive: "); pw.println(this.archive);
		pw.print("exportPath: "); pw.println(this.exportPath);
		pw.print("reportDateParameterName: "); pw.println(this.reportDateParameterName);
		pw.print("reportSetGenSeqNo: "); pw.println(this.reportSetGenSeqNo);
		pw.print("reportSetRepRefNo: "); pw.println(this.reportSetRepRefNo);
		
		// Each entry prints as its name followed by the parameter's own toString in brackets.
		for (String name : this.macroParameters.keySet()) {
			pw.println("\t Macro Parameter: " + name + "\t["+ this.macroParameters.get(name) + "]" );
		}
		pw.println();
		for (String name : this.reportRunableParameterMap.keySet()) {
			pw.println("\t Report Parameter: " + name + "\t["+ this.reportRunableParameterMap.get(name) + "]" );
		}
		pw.println();

		// Each definition is printed with its own toString, followed by a blank line.
		for (ReportDefinition reportDefinition : this.reportDefinitionList) {
			pw.println(reportDefinition);
			pw.println();
		}
		pw.println("====================================");
		
		return sw.toString();
	}
	
	/**
	 * Entries of the given maps are copied into this object's own maps, so later changes to the
	 * caller's maps are not seen here; a null map leaves the matching map empty. The runnable
	 * name, group code, archive flag and report date parameter name are not set here and stay null
	 * or false until their setters run.
	 */
	public ReportMeta(long reportRunable, String reportVersion, String printerPath, boolean send, String exportPath, Map<String,ReportParameter> macroParams, Map<String,ReportParameter> params, Long reportSetGenSeqNo, Long reportSetRepRefNo)  {
		
		this.reportRunable = reportRunable;
		this.reportVersion = reportVersion;
		this.printerPath = printerPath;
		this.send = send;
		this.exportPath = exportPath;
		if (macroParams != null) this.macroParameters.putAll(macroParams);
		if (params != null) this.reportRunableParameterMap.putAll(params);
		this.reportSetGenSeqNo = reportSetGenSeqNo;
		this.reportSetRepRefNo = reportSetRepRefNo;
	}
	
	
	/**
	 * A parameter whose name is already present replaces the earlier one.
	 */
	public void addReportRunableParameter (String name, ReportParameter parameter) {
		this.reportRunableParameterMap.put(name, parameter);
	}
	
	
	/**
	 * HashMap.putAll throws NullPointerException for a null map, and names that are already
	 * present are overwritten.
	 */
	public void addReportRunableParameters(Map<String,ReportParameter> parameters) {
		this.reportRunableParameterMap.putAll(parameters);
	}
	
	
	public List<ReportDefinition> getReportDefinitionList() {
		return reportDefinitionList;
	}


	/**
	 * Appends to the existing definitions rather than replacing them; a null list throws
	 * NullPointerException.
	 */
	public void addReportDefinitionList(List<ReportDefinition> reportDefinitionList) {
		this.reportDefinitionList.addAll(reportDefinitionList);
	}


	public long getReportRunable() {
		return reportRunable;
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

	public Map<String, ReportParameter> getMacroParameters() {
		return macroParameters;
	}

	public Map<String, ReportParameter> getReportRunableParameterMap() {
		return reportRunableParameterMap;
	}

	public void setReportRunableName(String name) {
		this.reportRunableName = name;	
	}
	
	public String getReportRunableName() {
		return reportRunableName;
	}

	
	public boolean isArchive() {
		return archive;
	}
	
	public void setIsArchive(boolean archive) {
		this.archive = archive;
	}

	public String getReportDateParameterName() {
		return reportDateParameterName;
	}

	public void setReportDateParameterName(String reportDateParameterName) {
		this.reportDateParameterName = reportDateParameterName;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	public Long getReportSetGenSeqNo() {
		return reportSetGenSeqNo;
	}
	
	public void setReportSetGenSeqNo(Long reportSetGenSeqNo) {
		this.reportSetGenSeqNo = reportSetGenSeqNo;
	}
	
	public Long getReportSetRepRefNo() {
		return reportSetRepRefNo;
	}
	
	public void setReportSetRepRefNo(Long reportSetRepRefNo) {
		this.reportSetRepRefNo = reportSetRepRefNo;
	}
	

}
