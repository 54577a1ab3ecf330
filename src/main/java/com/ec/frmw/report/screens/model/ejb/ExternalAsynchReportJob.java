/*
 * Stores a report item's parameters for an external report system to pick up instead of rendering
 * the report here. execute builds a text block from the report definition's parameters and report
 * system parameters. It writes that block into the EXTERNAL_COMMAND column of the REPORT_ITEM row
 * chosen by execution order and report number, and returns status "NEW". The connection and
 * statement are released in the finally block whether the update succeeds or throws.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.NamingException;

public class ExternalAsynchReportJob extends AbstractJobInstance {

    public ExternalAsynchReportJob(long reportNo, int execOrder) throws ReportException {
        super(reportNo, execOrder);
    }

    @Override
    public String execute(UserEvent userEvent) throws StoreReportException {
        if (isDebug) {
            log.debug("About to execute external report...");
        }

        PreparedStatement pstmt = null;
        Connection conn = null;
        try {
            conn = ConnectionFactory.getConnection();

            String parameters = getParametersEncoded();
            if (isDebug) {
                log.debug("Have found the following parameter list " + parameters);
            }

            String sql = "update report_item set external_command = ? where exec_order = ? and report_no = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, parameters);
            pstmt.setInt(2, executionOrder);
            pstmt.setLong(3, reportNo);

            if (isDebug) {
                log.debug(StringHelper.sqlPrint(sql, Long.toString(executionOrder), Long.toString(reportNo)));
            }

            // The row count is the only check on the update. Zero rows, meaning no matching report
            // item, is not an error, so the job still returns "NEW". Only a match on more than one
            // row fails.
            int numberOfRecords = pstmt.executeUpdate();
            if (numberOfRecords > 1) {
                throw new StoreReportException("updated more than one record.");
            }

        } catch (SQLException | NamingException e) {
            // SQL and naming failures both become a StoreReportException that carries only the
            // message text, not the cause.
            throw new StoreReportException("External report generation failed " + e.getMessage());
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, null);
        }
        return "NEW";
    }

    /**
     * Builds a sectioned text of name=value lines. A parameter named AREA with value NORTH gives
     * the line "AREA=NORTH" under "[Report parameters]". A null value is written as the text
     * "null" by string concatenation.
     */
    private String getParametersEncoded() {
        if (isDebug) {
            log.debug("About to build report parameters to be passed to EXTERNAL_COMMAND field in REPORT_ITEM to be used by external report system...");
        }
        Writer sw = new StringWriter();
        PrintWriter paramWriter = new PrintWriter(sw);
        paramWriter.println("[Report parameters]");
        for (ReportParameter reportParameter : reportDefinition.getParameters().values()) {
            paramWriter.println(reportParameter.getName() + "=" + reportParameter.getValue());
        }
        if (isDebug) {
            log.debug("About to build report system parameters to be passed to EXTERNAL_COMMAND field in REPORT_ITEM to be used by external report system...");
        }
        paramWriter.println("[Report system parameters]");
        // System parameters are written by their subtype rather than their name, in the map's
        // iteration order.
        for (ReportParameter reportParameter : reportDefinition.getReportSystemParameters().values()) {
            paramWriter.println(reportParameter.getSubType() + "=" + reportParameter.getValue());
        }

        return sw.toString();
    }

}
