/*
 * Holds one report definition: its number, the name of its job instance class, and three separate
 * maps of ReportParameter keyed by name, for ordinary, report system and pre-process parameters.
 * The getters hand out the maps themselves, so callers such as ReportFactory that call putAll on
 * them fill this object directly. Adding a parameter under a name already present replaces the
 * earlier one. toString renders the number, the class name and the ordinary and system parameters,
 * but not the pre-process ones.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.frmw.report.screens.model.ejb.exception.ReportDefinitionException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReportDefinition {
	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * Read once when the object is built; a later change of log level does not affect it.
	 */
	private boolean isDebug = log.isDebugEnabled();

	/* Properties */
	private Map<String, ReportParameter> parameters = new HashMap<String, ReportParameter>();
	private Map<String, ReportParameter> report_system_parameters = new HashMap<String, ReportParameter>();
	/**
	 * Kept apart from parameters, so getParameter, getParameterNames and getReportParameters never
	 * return these.
	 */
	private Map<String, ReportParameter> preProcessParameters = new HashMap<String, ReportParameter>();
	// Parameters that exists as instance variables
	private long reportDefNo;
	private String jobInstanceClassName;

	/**
	 * Only stores the number; nothing is loaded here and the maps start empty.
	 */
	public ReportDefinition(long reportDefNo) throws ReportDefinitionException {
		if (isDebug) {
			log.debug("Creating report definition instance for " + reportDefNo + "...");
		}
		this.reportDefNo = reportDefNo;

	}

	/* Getter and setter */
	public Set<String> getParameterNames() {
		return parameters.keySet();
	}

	public Map<String, ReportParameter> getParameters() {
		// The live map, not a copy: changes made through it alter this definition.
		return parameters;
	}

	public Map<String, ReportParameter> getReportSystemParameters() {
		return report_system_parameters;
	}

	public Map<String, ReportParameter> getPreProcessParameters() {
		return preProcessParameters;
	}

	public Collection<ReportParameter> getReportParameters() {
		return parameters.values();
	}

	public ReportParameter getParameter(String name) {
		return parameters.get(name);
	}

	public void addPreProcessParameter(String name, ReportParameter parameter) {
		this.preProcessParameters.put(name, parameter);
	}

	public void addParameter(String name, ReportParameter parameter) {
		this.parameters.put(name, parameter);
	}

	public ReportParameter getReportSystemParameter(String name) {
		return report_system_parameters.get(name);
	}

	public void addReportSystemParameter(String name, ReportParameter parameter) {
		this.report_system_parameters.put(name, parameter);
	}

	public long getReportDefNo() {
		return reportDefNo;
	}

	public void setReportDefNo(long reportDefNo) {
		this.reportDefNo = reportDefNo;
	}

	public String getJobInstanceClassName() {
		return jobInstanceClassName;
	}

	public void setJobInstanceClassName(String jobInstanceClassName) {
		this.jobInstanceClassName = jobInstanceClassName;
	}

	/* Prints */
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("ReportDefinition: " + reportDefNo);
		pw.println("------------------------------------");
		pw.println("JobInstance class name: " + jobInstanceClassName);
		// HashMap iteration order is undefined, so parameter lines appear in no fixed order.
		for (String name : parameters.keySet()) {
			pw.println("Parameter: " + name + "\t[" + parameters.get(name) + "]");
		}

		pw.println();
		for (String name : report_system_parameters.keySet()) {
			pw.println("System Parameter: " + name + "\t[" + report_system_parameters.get(name) + "]");
		}
		pw.println("------------------------------------");
		return sw.toString();
	}

}
