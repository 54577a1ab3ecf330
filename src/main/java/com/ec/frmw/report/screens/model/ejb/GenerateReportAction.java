package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Runs one report on demand; the report number comes from the REPORT_NO parameter of the user
 * event.
 */
public class GenerateReportAction extends AbstractBusinessAction {

    protected final Logger log = Logger.getLogger(this.getClass());

    /**
     * Generates the report given by the REPORT_NO parameter of the user event
     * using a ReportGenerator.
     *
     * @param conn SQL connection.
     * @return Object of the UserEventResponse with response text and its status.
     */
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        UserEventResponse response = new UserEventResponse();
        // Kept at -1 until parsing succeeds; it is only reported back on success.
        long reportNo = -1;

        try {
            /// Get input parameter values
            reportNo = Long.parseLong(getUserEvent().getParameter("REPORT_NO"));

            /// Generate report
            ReportGenerator reportGenerator = new ReportGenerator();
            reportGenerator.generate(reportNo, getUserEvent(), conn);

            response.setAttribute("reportNo", reportNo);
            response.setText("Report number " + reportNo + " is generated successfully.");
            // Status 0 means success and 1 means failure; no exception is propagated to the
            // caller.
            response.setStatusCode(0);
        } catch (NumberFormatException e) {
            String msg = "Report was not generated. " + e.getMessage();
            log.error(msg);
            response.setText(msg);
            response.setStatusCode(1);
        } catch (ReportException e) {
            log.error(e.getMessage());
            response.setText(e.getMessage());
            response.setStatusCode(1);
        }

        return response;
    }

}
