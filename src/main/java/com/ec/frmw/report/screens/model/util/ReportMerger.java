/*
 * Single-method contract implemented by the merger classes; merge may fail with
 * MergeReportException or RemoteException.
 */
package com.ec.frmw.report.screens.model.util;

import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.model.ejb.Report;

import java.rmi.RemoteException;

public interface ReportMerger {

	public void merge(Report report) throws MergeReportException, RemoteException;

}
