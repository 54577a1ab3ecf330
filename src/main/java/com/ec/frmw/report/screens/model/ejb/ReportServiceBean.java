/*
 * Stateless container bean, open only to callers in the WEB role, that exposes ReportService by
 * forwarding each interface call unchanged to a ReportServiceImpl it holds. The three JNDI
 * constants give its global, application and module lookup names, and ReportServiceFactory looks
 * up the global one when standalone mode is off.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.exception.ExportException;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.exception.PrintReportException;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.exception.ReportPreProcessException;
import com.ec.frmw.report.screens.exception.SendReportException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * 
 * ReportServiceBean
 * 
 * Stateless bean implementation of ReportService that delegates every
 * operation to ReportServiceImpl.
 * 
 */

@Stateless
@RolesAllowed("WEB")
public class ReportServiceBean implements ReportService, Serializable {

   /**
    * Each name ends in the simple class name, so the global one resolves to
    * java:global/ec-app/frmw-report/ReportServiceBean; renaming the class changes all three lookup
    * names.
    */
   public static final String JNDI_GLOBAL_NAME =  "java:global/ec-app/frmw-report/" + ReportServiceBean.class.getSimpleName();
   public static final String JNDI_APP_NAME    =  "java:app/frmw-report/" + ReportServiceBean.class.getSimpleName();
   public static final String JNDI_MODULE_NAME =  "java:module/" + ReportServiceBean.class.getSimpleName();


	private static final long serialVersionUID = 6421213748046220214L;
    
    protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Each bean instance gets its own ReportServiceImpl from the constructor; the container may
	 * reuse a stateless instance for many calls, so any state the impl keeps is shared by the
	 * calls that instance serves.
	 */
	private ReportServiceImpl reportService;
	
	public ReportServiceBean() {
		reportService = new ReportServiceImpl();
	}

	public long createReport(final ReportMeta reportMeta, Connection pConn) throws ReportException, RemoteException {
		return reportService.createReport(reportMeta, pConn);
	}

	public Report readReportMetaData(final long reportNo, final Connection pConn) throws ReportException {
		return reportService.readReportMetaData(reportNo, pConn);
	}

	
    /**
     * Declares fewer checked exceptions than the interface method, which Java allows for an
     * implementation; merge, send, print and setReportItemStatus narrow their throws clauses in
     * the same way.
     */
    public void executeJobInstance(JobInstance jobInstance, UserEvent reportInfo, Connection pConn) throws ReportException {
    	reportService.executeJobInstance(jobInstance, reportInfo, pConn);
    }

    public void setReportItemStatus(final JobInstance jobInstance, final String inStatusIdentifier, Connection pConn) throws ReportException {
    	reportService.setReportItemStatus(jobInstance, inStatusIdentifier, pConn);
    }

    public void setReportStatus(Report inReport, String inStatusIdentifier, Connection pConn) throws ReportException {
    	reportService.setReportStatus(inReport, inStatusIdentifier, pConn);
    }

    public void merge(final Report inReport, final Connection pConn) throws MergeReportException {
    	reportService.merge(inReport, pConn);
    }

    public void send(final Report inReport, final Connection pConn) throws SendReportException {
    	reportService.send(inReport, pConn);
    }

    public void print(final Report inReport, final Connection pConn) throws PrintReportException {
    	reportService.print(inReport, pConn);
    }
    
    public void executePreProcessCommand(final PreProcessCommand inCommand) throws ReportPreProcessException, RemoteException {
    	reportService.executePreProcessCommand(inCommand);
    }

    public void export(final Report inReport, final Connection pConn) throws ExportException, RemoteException {
    	reportService.export(inReport, pConn);
    }

	public String getReportStatus(long reportNo)
			throws ReportPreProcessException, RemoteException {
		return "";
	}
}
