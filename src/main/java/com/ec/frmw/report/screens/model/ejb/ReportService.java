/*
 * Contract for report operations, where every call except executePreProcessCommand takes the JDBC
 * connection to work on from the caller. ReportServiceBean serves it as a container bean, and
 * ReportServiceFactory returns either that bean or a direct ReportServiceImpl, so callers use the
 * same interface in both modes.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.exception.ExportException;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.exception.PrintReportException;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.exception.ReportPreProcessException;
import com.ec.frmw.report.screens.exception.SendReportException;

import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * 
 * ReportService
 * 
 * The primary component will manage in a high level of service locator the status
 * of the reports. This interface defines the operations available on ReportService.
 * For more detail see the descriptions for the ReportServiceBean class.
 * 
 */
public interface ReportService {

	public long createReport(final ReportMeta reportMeta, Connection pConn) throws ReportException, RemoteException;
	
	/**
	 * Unlike most operations here, this one and setReportStatus declare no RemoteException, so
	 * implementations cannot throw it from them as a checked exception.
	 */
	public Report readReportMetaData(final long reportNo, final Connection pConn) throws ReportException;
	
    public void executeJobInstance(JobInstance jobInstance, UserEvent reportInfo, Connection pConn) throws ReportException, RemoteException;

    public void setReportItemStatus(final JobInstance jobInstance, final String inStatusIdentifier, Connection pConn) throws ReportException, RemoteException;

    public void setReportStatus(Report inReport, String inStatusIdentifier, Connection pConn) throws ReportException;
    
    public void merge(final Report inReport, final Connection pConn) throws MergeReportException, RemoteException;

    public void send(final Report inReport, final Connection pConn) throws SendReportException, RemoteException;

    public void export(final Report inReport, final Connection pConn) throws ExportException, RemoteException;

    public void print(final Report inReport, final Connection pConn) throws PrintReportException, RemoteException;
    
    /**
     * Only operation without a connection argument; it works from the PreProcessCommand alone.
     */
    public void executePreProcessCommand(final PreProcessCommand inPreCommand) throws ReportPreProcessException, RemoteException;
    
    
}
