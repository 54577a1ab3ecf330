/*
 * Creates reports and runs them. createReportMetaData builds a ReportMeta through
 * ReportMetaFactory, has a ReportService store it, and returns the new report number. generate
 * reads that report back, runs its pre-process commands, executes each job instance, and hands the
 * report to ReportPostProcessor. Overloads without a Connection open one from ConnectionFactory
 * and close it with try-with-resources, so every step of one call shares that one connection.
 * Failures are thrown as ReportException, and generate first tries to set the report's status to
 * ERROR.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.scheduler.model.ScheduleHistory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ReportGenerator {

	private Logger log = Logger.getLogger(this.getClass());
	
	///////////////////////////////////
	// Create report meta data
	///////////////////////////////////
	
	public long createReportMetaData(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String,ReportParameter> macroParams, Map<String,ReportParameter> reportParams, Connection conn) throws ReportException {
		// Passes null for both report-set references, so the stored report is not linked to any
		// report set.
		return createReportMetaData(reportRunable, reportVersion, userEvent, printerPath, send, exportPath, macroParams, reportParams, null, null, conn);
	}
	
	/**
	 * The factory builds the metadata, which is logged at debug level and then stored by
	 * ReportService.createReport, whose result is the report number returned here.
	 */
	public long createReportMetaData(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String,ReportParameter> macroParams, Map<String,ReportParameter> reportParams, Long reportSetGenSeqNo, Long reportSetRepRefNo, Connection conn) throws ReportException {
		ReportMetaFactory reportMetaFactory = new ReportMetaFactory();
		ReportMeta reportMeta = reportMetaFactory.create(reportRunable, reportVersion, printerPath, send, exportPath, macroParams, reportParams, reportSetGenSeqNo, reportSetRepRefNo, conn);
		log.debug(reportMeta);
		try {
			ReportService reportService = ReportServiceFactory.create();
			return reportService.createReport(reportMeta, conn);
		} catch (ReportException | RemoteException | CreateException | NamingException e) {
			throw new ReportException(e);
		} 
	}
	
	/**
	 * The connection is closed when the call returns or throws; errors opening or closing it
	 * become ReportException.
	 */
	public long createReportMetaData(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String,ReportParameter> macroParams, Map<String,ReportParameter> reportParams) throws ReportException {
		try (Connection conn = ConnectionFactory.getConnection()) {
			return createReportMetaData(reportRunable, reportVersion, userEvent, printerPath, send, exportPath, macroParams, reportParams, null, null, conn);
		} catch (SQLException | NamingException e) {
			throw new ReportException(e);
		} 
	}
	
	public long createReportMetaData(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String,ReportParameter> macroParams, Map<String,ReportParameter> reportParams, Long reportSetGenSeqNo, Long reportSetRepRefNo) throws ReportException {
		try (Connection conn = ConnectionFactory.getConnection()) {
			return createReportMetaData(reportRunable, reportVersion, userEvent, printerPath, send, exportPath, macroParams, reportParams, reportSetGenSeqNo, reportSetRepRefNo, conn);
		} catch (SQLException | NamingException e) {
			throw new ReportException(e);
		} 
	}
	
	///////////////////////////////////
	// Generate Report
	///////////////////////////////////
	
	public void generate(long reportNo, UserEvent userEvent, Connection conn) throws ReportException {
		
		// Both locals are declared outside the try so the catch block can see how far the work
		// got; a null here makes setReportStatusToError only log.
		Report report = null;
		ReportService reportService = null;
		try {
			reportService = ReportServiceFactory.create();
			report = reportService.readReportMetaData(reportNo, conn);
			
			// Runs started by the scheduler get the schedule number and date stamped on the report
			// before any item runs.
			if (userEvent instanceof SchedulerUserEvent) {
				ScheduleHistory history = ((SchedulerUserEvent) userEvent).getScheduleHistory();
				report.setScheduleNo(history.getSchedule().getScheduleNo());
				report.setScheduleDate(SchedulerUtil.LocalToECDate(history.getSchedulerDate()));
				// Stored now, so a report post-processed later (asynchronous items) keeps its schedule.
				reportService.setReportStatus(report, "NEW", conn);
			}
			
			if (log.isDebugEnabled()) log.debug(report.toString());
			// The report is reassigned because preprocessing may return a freshly loaded copy, and
			// the job instances below are taken from that copy.
			report = executePreprocessing(report, reportService, conn);
			
			// A ReportException from one item is recorded on that item and does not stop the
			// others; only a RemoteException escapes to the catch below.
			executeJobInstances(userEvent, report, reportService, conn);
			
		} catch (ReportException | RemoteException | CreateException | NamingException e) {
			// If preprocessing failed, the status is already ERROR and is set to ERROR again here.
			if (report != null) report.addErrorMessage(e.getMessage());
			setReportStatusToError(reportService, report, conn);
			throw new ReportException("Error occured. " + e.getMessage(), e);
		} 
		
		// Post-processing is reached only when nothing above threw; a ReportException from it
		// propagates without the status being changed here.
		executePostProcessing(report, reportService, conn);
	}
	
	public void generate(long reportNo, UserEvent userEvent) throws ReportException {
		try (Connection conn = ConnectionFactory.getConnection()) {
			generate(reportNo, userEvent, conn);
		} catch (SQLException | NamingException e) {
			throw new ReportException(e);
		} 
	}
	
	/**
	 * Stores the metadata and generates on the same connection. If generation fails, the stored
	 * report remains and the exception is thrown instead of the number.
	 */
	public long generate(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String, ReportParameter> macroParams, Map<String,ReportParameter> reportParams, Connection conn) throws ReportException {
		
		long reportNo = createReportMetaData(reportRunable, reportVersion, userEvent, printerPath, send, exportPath, macroParams, reportParams, conn);
		generate(reportNo, userEvent, conn);
		
		return reportNo;
	}
	
	public long generate(long reportRunable, String reportVersion, UserEvent userEvent, String printerPath, boolean send, String exportPath, Map<String, ReportParameter> macroParams, Map<String,ReportParameter> reportParams) throws ReportException {
		try (Connection conn = ConnectionFactory.getConnection()) {
			return generate(reportRunable, reportVersion, userEvent, printerPath, send, exportPath, macroParams, reportParams, conn);
		} catch (SQLException | NamingException e) {
			throw new ReportException(e);
		} 
	}

	/*
	 * Execute any associated preprocess commands
	 */
	private Report executePreprocessing(Report report, ReportService reportService, Connection conn) throws ReportException, RemoteException {
		log.debug("Preprocessing report started");
		
		// All commands from all job instances are collected before any runs, so the priority sort
		// orders them across the whole report rather than per item.
		List<PreProcessCommand> preProcessList = new ArrayList<PreProcessCommand>();
		for (JobInstance jobInstance : report.getJobInstanceList()) {
			ReportDefinition reportDefinition = jobInstance.getReportDefinition(); 

			if (log.isDebugEnabled()) log.debug("Preprocessing report item: " + jobInstance);
			// Each item's parameter list holds the report-level parameters first, followed by the
			// definition's own parameters.
			List<ReportParameter> parameterList = new ArrayList<ReportParameter>();
			parameterList.addAll(report.getParameterMap().values());
			parameterList.addAll(reportDefinition.getReportParameters());
			
			// There is one ReportItem per job instance, shared by all of that instance's
			// pre-process commands.
			ReportItem reportItem = new ReportItem();
			reportItem.setReportNo(report.getReportNo());
			reportItem.setExecuteOrder(jobInstance.getExecutionOrder());
			reportItem.setParameters(parameterList);
			
			for (ReportParameter reportParameter : reportDefinition.getPreProcessParameters().values()) {
				// Each pre-process parameter value becomes one command; a definition with two such
				// parameters yields two commands that point to the same ReportItem.
				preProcessList.add(new PreProcessCommand(reportItem, reportParameter.getValue()));
			}
		}
		Collections.sort(preProcessList, new PreProcessCommandSortByPriority());
		
		// run preprocess commands
		boolean reloadReport = false;
		try {
			for (PreProcessCommand command : preProcessList) {
				// The flag is set once at least one command is attempted; with no commands the
				// original Report is returned without a reload.
				reloadReport = true;
				reportService.executePreProcessCommand(command);
			}
			
		} catch (Exception e) {
			String errorMsg = "Preprocessing failed: " + e.getMessage();
			report.addErrorMessage(errorMsg);
			reportService.setReportStatus(report, "ERROR", conn);
			throw new ReportException(errorMsg, e);
		}
		
		if (reloadReport) {
			// The report is reloaded from the store so that changes made by the commands are seen
			// by job execution.
			report = ReportFactory.getInstance().create(report.getReportNo(), conn);
		}
		log.debug("Preprocessing report completed");
		
		return report;
	}

	/*
	 * Execute job instances for a specific report
	 */
	private void executeJobInstances(UserEvent userEvent, Report report, ReportService reportService, Connection conn) throws ReportException, RemoteException {
		// Job instances run in list order.
		for (JobInstance jobInstance : report.getJobInstanceList()) {
			try {
				reportService.executeJobInstance(jobInstance, userEvent, conn);
			} catch (ReportException e) {
				reportService.setReportItemStatus(jobInstance, "ERROR", conn);
				report.addErrorMessage(e.getMessage());
			}
		}
	}

	private void executePostProcessing(Report report, ReportService reportService, Connection conn) throws ReportException {
		ReportPostProcessor reportPostProcessor = new ReportPostProcessor();
		// A false result is only logged; this method does not retry post-processing.
		boolean wasReadyForPostProcess = reportPostProcessor.execute(report, conn);
		
		if (!wasReadyForPostProcess) {
			log.debug("Report was not ready for post processing. A scheduled task must ensure to trigger post processing. ");
		}
	}	
	
	/**
	 * Best effort: it never throws. A failure while storing the status is logged, so the exception
	 * being handled in generate is still the one that propagates.
	 */
	private void setReportStatusToError(ReportService reportService, Report report, Connection conn) {
		
		try {
			if (report != null && reportService != null) {
				reportService.setReportStatus(report, "ERROR", conn);
			} else {
				log.error("Was not able to set report status to ERROR.");
			}
		} catch (ReportException e1) {
			log.error("Error occured when setting error status on report: " + e1.getMessage());
		}
	}

	
}
