/*
 * Checks that every access-checked object parameter of a report set refers to an existing row in
 * objects, first for the set's own parameters and then for its per-report parameters. execute
 * stores the connection and report set number in fields that both check methods read, so those
 * fields must be set before either check runs. Each check returns null when it finds nothing, or a
 * message otherwise. The first message stops further checking and becomes the status 2 text, while
 * no message gives status 0.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CheckReportSetParameterAccessAction extends AbstractBusinessAction {

    protected static Logger log = Logger.getLogger(CheckReportSetParameterAccessAction.class);
    /**
     * Set by execute on each call and read by both check methods; nothing in this class closes it.
     */
    private Connection conn;
    private String repSetNo;
    private UserEventResponse response;

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        this.conn = conn;
        response = new UserEventResponse();

        repSetNo = getUserEvent().getParameter( "RetrieveArgs.report_set.REPORT_SET");
        log.debug( "About to verify Access Check for parameters in Report Set No " + repSetNo + ".");

        // The report-level check runs only if the set-level check returned null, so a failure or
        // SQL error here hides any problem in report parameters.
        String errorMsg = checkAccessReportSetParams();

        if (errorMsg == null) {
            errorMsg = checkAccessReportSetReportParams();
        }

        // Status 0 is returned only when both queries ran and found no unmatched row.
        if (errorMsg == null) {
            response.setStatusCode(0);
            response.setText("User has access to all parameters." );
            log.debug("User has access to all parameters.");
        } else {
            response.setStatusCode(2);
            response.setText(errorMsg);
            log.debug("User does not have access. " + errorMsg);
        }

        return response;
    }


    private String checkAccessReportSetParams() {
        // The MINUS leaves the checked parameter rows (name and version) with no matching object.
        // Both sides filter on the same report set, so both binds take repSetNo.
        String sqlCheck_1  = " select rp.parameter_name, rp.daytime  " +
                " from report_set_param rp " +
                " where rp.access_check_ind = 'Y' " +
                " and   rp.parameter_value is not null " +
                " and   rp.parameter_type = 'EC_OBJECT_TYPE' " +
                " and   rp.report_set_no = ? " +
                " minus " +
                " select p.parameter_name, p.daytime " +
                " from objects o, report_set_param p " +
	            " where o.object_id = p.parameter_value " +
	            " and   p.access_check_ind = 'Y' " +
	            " and   p.parameter_type = 'EC_OBJECT_TYPE' " +
	            " and   p.report_set_no = ? ";
        // Access-checked parameters whose value is not found in objects
        try (PreparedStatement stmt = conn.prepareStatement(sqlCheck_1)) {
            stmt.setString(1, repSetNo);
            stmt.setString(2, repSetNo);
            try (ResultSet rset = stmt.executeQuery()) {
                // Only the first unmatched row is reported, so with several missing objects the
                // user sees one parameter name per run.
                if (rset.next()) {
                    String parameterName = rset.getString("PARAMETER_NAME");
                    // params supplies the parameter name for the $1$ placeholder in the translated
                    // text.
                    String params[] = new String[]{parameterName};
                    return new TextResourceHelper().doTranslation( "No access to parameter $1$.\nReason:\nAccess Check is turned on for this parameter in the report template.", params ); 
                }
            }
        } catch (SQLException x) {
            log.error(x.getMessage(), x);
            // A query error is returned as the message rather than thrown, so execute reports it
            // with status 2 and skips the remaining check.
            return "ERROR - Exception: " + x.getMessage();
        } 
        // null means every access-checked parameter with a value matched an object, which includes
        // a set with no such parameters.
        return null;
    }

    private String checkAccessReportSetReportParams() {
        // Same check as checkAccessReportSetParams, applied to report_set_report_param rows; the
        // rows are compared with their report (ref_no) too.
        String sqlCheck_1  = " select rp.parameter_name, rp.ref_no, rp.daytime  " +
                " from report_set_report_param rp " +
                " where rp.access_check_ind = 'Y' " +
                " and   rp.parameter_value is not null " +
                " and   rp.parameter_type = 'EC_OBJECT_TYPE' " +
                " and   rp.report_set_no = ? " +
                " minus " +
                " select p.parameter_name, p.ref_no, p.daytime " +
                " from objects o, report_set_report_param p " +
	            " where o.object_id = p.parameter_value " +
	            " and   p.access_check_ind = 'Y' " +
	            " and   p.parameter_type = 'EC_OBJECT_TYPE' " +
	            " and   p.report_set_no = ? ";
        // Access-checked report parameters whose value is not found in objects
        try (PreparedStatement stmt = conn.prepareStatement(sqlCheck_1)) {
            stmt.setString(1, repSetNo);
            stmt.setString(2, repSetNo);
            try (ResultSet rset = stmt.executeQuery()) {
                if (rset.next()) {
                    String parameterName = rset.getString("PARAMETER_NAME");
                    // The text matches the set-level message, so it does not say which report the
                    // parameter belongs to.
                    String params[] = new String[]{parameterName};
                    return new TextResourceHelper().doTranslation( "No access to parameter $1$.\nReason:\nAccess Check is turned on for this parameter in the report template.", params ); 
                }
            }
        } catch (SQLException x) {
            log.error(x.getMessage(), x);
            // As in the set-level check, the error text becomes the status 2 message.
            return "ERROR - Exception: " + x.getMessage();
        } 
        // Returning null lets execute report access to all parameters.
        return null;
    }    
}
