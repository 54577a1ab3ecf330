package com.ec.frmw.report.screens.model.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 
 * ReportServiceFactory
 * 
 * Helper Factory implmentation that will rout the control depending if the single 
 * mode (standalone) is active or not.
 * 
 */
public class ReportServiceFactory {

	/**
	 * A static flag shared by every caller in the class loader; set it before calling create,
	 * since each call reads it again.
	 */
	private static boolean standalone;
	
	public static boolean isStandalone() {
		return ReportServiceFactory.standalone;
	}

	public static void setStandalone(boolean v) {
		ReportServiceFactory.standalone = v;
	}

	/**
	 * Standalone mode builds a new ReportServiceImpl directly, with no container roles or lookup;
	 * otherwise a JNDI lookup returns the container bean.
	 */
	public static ReportService create() throws CreateException, RemoteException, NamingException {
		ReportService reportService = null;
		if (isStandalone()) {
			reportService = new ReportServiceImpl();
		}
		else {
			InitialContext ctx = new InitialContext();
			reportService = (ReportService) ctx.lookup(ReportServiceBean.JNDI_GLOBAL_NAME);
		}

		return reportService;
	}

}
