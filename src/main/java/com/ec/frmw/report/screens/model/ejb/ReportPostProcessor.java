/*
 * Runs the finishing steps for a report once its report items allow it: the status check, then
 * merge, an optional print, send and export through a ReportService. execute returns false when
 * some item is still running within the timeout, and true after the steps ran. A send failure is
 * recorded on the report and its status set back to GENERATED, while the export still runs. A
 * failure in the status check, merge, export or service lookup sets the report to ERROR and is
 * rethrown as a ReportException.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.frmw.report.screens.exception.ExportException;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.exception.SendReportException;
import com.ec.frmw.report.screens.model.ejb.exception.ReportPostProcessorException;
import com.ec.frmw.report.screens.util.ReportFormatHelper;
import com.ec.frmw.report.screens.util.StringHelper;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ReportPostProcessor {

    private Logger log = Logger.getLogger(getClass());
    private boolean isDebug = log.isDebugEnabled();

    public boolean execute(Report report, Connection conn) throws ReportException {
        log.debug("About to start post processing");
        ReportService reportService = null;
        try {
            // The service is obtained before the status check so that the catch block can set
            // ERROR status when the check itself fails.
            reportService = ReportServiceFactory.create();
            if (!canPostProcess(report, conn)) {
                log.debug("no post processing this time");
                return false;
            }
            // Merge runs only after every report item is GENERATED; printing, sending and export
            // all follow it.
            reportService.merge(report, conn);

            if (report.getPrinterPath() != null && !report.getPrinterPath().equals("")) {
                // Only pdf reports are printed; any other format only logs a warning and the
                // remaining steps still run.
                if ("pdf".equalsIgnoreCase(report.getFormat())) {
                    try {
                        reportService.print(report, conn);
                    } catch (Exception printException) {
                        // Printing failures are only logged.
                        log.warn("Printing failed: " + printException.getMessage(), printException);
                    }
                } else {
                    log.warn("Only printing of pdf reports are currently supported, this is a "
                        + report.getFormat() + " report.");
                }
            }

            if (report.isSend()) {
                try {
                    reportService.send(report, conn);
                } catch (SendReportException sendException) {
                    // A send failure (logged by send) is kept as the report's error message; the
                    // report stays GENERATED, so it can be sent again, and the export still runs.
                    report.addErrorMessage(sendException.getMessage());
                    reportService.setReportStatus(report, "GENERATED", conn);
                }
            }

            // Export runs whether or not the send above failed, because that failure is handled in
            // place.
            if (report.getExportPath() != null && !report.getExportPath().equals("")) {
                reportService.export(report, conn);
            }

            return true;

        } catch (ExportException | RemoteException | CreateException | NamingException | ReportPostProcessorException | MergeReportException exception) {
            // Exception types outside this list pass through without the report's status being
            // changed.
            try {
                // reportService is null when ReportServiceFactory.create failed, in which case the
                // status cannot be written.
                if (report != null && reportService != null) {
                    report.addErrorMessage(exception.getMessage());
                    reportService.setReportStatus(report, "ERROR", conn);
                } else {
                    log.error("Was not able to set report status to ERROR.");
                }
            } catch (ReportException statusException) {
                // swallow
                log.error("Error occured when setting error status on report: " + statusException.getMessage());
            }
            throw new ReportException(exception.getMessage(), exception);
        }
    }

    /**
     * Checks the status of all report jobs, to determine if the right
     * conditions for merging are complied with.
     *
     * @throws ReportPostProcessorException
     */
    private boolean canPostProcess(Report report, Connection conn) throws ReportPostProcessorException {

        // With no report items the loop never runs and post processing is allowed.
        boolean canProcess = true;
        String sql = "select status, created_date, external_command from report_item where report_no = ?";
        try (PreparedStatement st = conn.prepareStatement(sql);){
            st.setLong(1, report.getReportNo());
            if (isDebug) {
                log.debug(StringHelper.sqlPrint(sql, Long.toString(report.getReportNo())));
            }
            try (ResultSet rs = st.executeQuery();) {

                while (rs.next()) {
                    String status = rs.getString("status");
                    Timestamp generationStarted = rs.getTimestamp("created_date");

                    if (null == status) {
                        throw new ReportPostProcessorException("One of the report jobs for report " + report.getReportNo()
                            + " does not have a status.\n");
                    }

                    // A single failed item cancels post processing for the whole report.
                    if ("ERROR".equals(status)) {
                        String msg = "Post processing is cancelled.";
                        log.error(msg);
                        throw new ReportPostProcessorException(msg);
                    }

                    if ( !"GENERATED".equals(status)) {

                        if(isDebug) {
                            log.debug("This report generation was started " + generationStarted.toString() + "\n");
                            log.debug("OFFSET hours = " + ReportFormatHelper.getOffset() /3600.0/1000.0 + "\n");
                        }

                        // Age of the unfinished item in milliseconds, compared with the offset;
                        // e.g. with an offset of 7,200,000 (two hours), an item created three
                        // hours ago gives 10,800,000 and throws a timeout.
                        long diff = SchedulerUtil.ECNowDate().getTime() - generationStarted.getTime();
                        if (diff > ReportFormatHelper.getOffset()) {
                            log.error("One of the report jobs for report " + report.getReportNo()
                                + " has got timeout.\n");
                            throw new ReportPostProcessorException("One of the report jobs for report "
                                + report.getReportNo() + " has got timeout.\n");
                        } else {
                            log.error("No timeout on report. Doing nothing.\n");
                            // The loop continues, so a later ERROR or timed-out item still throws
                            // even after this result is set to false.
                            canProcess = false;
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            // The message carries the SQL with its bound report number.
            throw new ReportPostProcessorException("Unable to read status for report jobs. " +
                    StringHelper.sqlPrint(sql,Long.toString(report.getReportNo())));
        }

        return canProcess;
    }

}
