/*
 * Generates each runnable report of a report set in the set's sort order. The flow runs in a fixed
 * sequence. resolveUserEvent takes the set number, version date and optional run sequence number
 * from the event. getJobParameters then loads the set's stored parameters for that version, from
 * report_set_param_gen when a run sequence is given and otherwise from report_set_param.
 * resolveJobParams splits those parameters into printer, send flag, export folder and a map of
 * remaining report parameters. execute then calls ReportGenerator.generate for every member with
 * these shared values, notes a per-report failure in the response text and carries on.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GenerateReportSetAction extends AbstractBusinessAction {

    /**
     * Captured once when the action is created; most debug logging here depends on it.
     */
    private boolean isDebug = log.isDebugEnabled();
    private static final String REPORT_SET = "REPORT_SET";
    private static final String REPORT_SET_VERSION = "REPORT_SET_VERSION";
    private static final String PRINTER = "PRINTER";
    private static final String SEND_MSG = "SEND_MSG";
    private static final String EXPORT_FOLDER = "EXPORT_FOLDER";
    private static final String REPORT_SET_RUNSEQ_NO = "REPORT_SET_RUNSEQ_NO";
    /**
     * These fields are filled by resolveUserEvent and resolveJobParams and are then read by
     * execute for every report in the set.
     */
    private String reportSetNo ;
    private String versionDate ;
    private String printer ;
    private String runseq_no;
    private boolean send ;
    private String exportFolder ;

    private Map<String, ReportParameter> params = new HashMap<String, ReportParameter>();

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        if (isDebug) {
            log.debug("About to enter  GenerateReportSetAction ");
        }
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        response.setText("Start generating reports..\n");

        ReportGenerator reportGenerator = new ReportGenerator();

        // This must run before getJobParameters, because that query binds reportSetNo, versionDate
        // and runseq_no.
        resolveUserEvent();

        // A failure here sets status 2 and the error text, and no report of the set is generated.
        getJobParameters(conn, response);
        // Status 2 is set only by getJobParameters' SQL error handler. In that case no report of
        // the set is attempted.
        if (response.getStatusCode() == 2) {
            return response;
        }

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            // Ordering by sort_order makes the reports generate in the set's configured order. The
            // set number is bound as a string.
            String sql  ="select rsl.report_runable_no, rr.name from report_set_list rsl, report_runable rr where rsl.report_runable_no = rr.report_runable_no and rsl.report_set_no =  ? order by rsl.sort_order";
            st = conn.prepareStatement(sql);
            st.setString(1, reportSetNo);
            rs = st.executeQuery();
            while(rs.next()) {
                long reportRunable  = rs.getLong("REPORT_RUNABLE_NO");
                String name = rs.getString("NAME");

                response.setText(response.getText() + "\t\tGenerating Report Runable = " + name + "\n");


                // A failure of one report is caught here, so the rest of the set still runs. The
                // item's "Complete" line is appended even after a failure.
                try {
                    reportGenerator.generate(reportRunable, versionDate, userEvent, printer, send, exportFolder, params, null, conn);
				} catch (StoreReportException sre) {
					response.setText(response.getText() + "\t\tFailed = " + sre.getMessage() + "\n");
				}catch (ReportException re) { 
					response.setText(response.getText() + "     Failed = " + re.getMessage() + "\n");
				}
                response.setText(response.getText() + "\t\tReport Runable " + name + " Complete\n");
            }
            response.setText(response.getText() + "Report generation complete\n");
        } catch(SQLException e)
        {
            // An SQL error while reading the set list replaces all progress text with the error
            // message and sets status 2.
            String msg = "Got an exception" + e.getMessage();
            log.error(msg);
            response.setStatusCode(2);
            response.setText(msg);
            return response;
        }
        finally {
            // Only the statement and result set are closed here; the connection is the caller's.
            ConnectionFactory.cleanUp(st, rs);
        }


        return response;
    }

    private void resolveUserEvent(){

        Iterator it = userEvent.getParmeters().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry parameter = (Map.Entry)it.next();

            String param_name = (String)parameter.getKey();
            String value = (String)parameter.getValue();

            // Each check is a separate if, and event parameters with other names are ignored. Any
            // name that is not given stays null.
            if (param_name.equals(REPORT_SET))
            {
                reportSetNo = value;
                if (isDebug) {
                    log.debug("REPORT_SET = " + value);
                }
            }
            if (param_name.equals(REPORT_SET_VERSION))
            {
                versionDate = value;
                if (isDebug) {
                    log.debug("REPORT_SET_VERSION = " + value);
                }
            }

            if (param_name.equals(REPORT_SET_RUNSEQ_NO))
            {
                runseq_no = value;
                if (isDebug) {
                    log.debug("REPORT_SET_RUNSEQ_NO = " + value);
                }
            }
        }
    }

    private void getJobParameters(Connection conn, UserEventResponse response)
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {

            /*
             * Use RUN_SEQ_NO to determine if parameters resides in REPORT_SET_PARAM or REPORT_SET_PARAM_GEN
             *                 (runseq_no != null) => REPORT_SET_PARAM_GEN
             *  (runseq_no == null) => REPORT_SET_PARAM
             **/
            String paramSql;
            // An empty or missing run sequence reads report_set_param. A value such as "3" reads
            // report_set_param_gen, filtered by seq_no 3 as well as the set and version.
            if(("".equals(runseq_no)) || (runseq_no == null))
            {
                paramSql = "select parameter_name, parameter_value from report_set_param where report_set_no = ?  "
                        + " and daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') ";
                st = conn.prepareStatement(paramSql);
                st.setString(1, reportSetNo);
                // versionDate must match the 'YYYY-MM-DD"T"hh24:mi:ss' pattern used by to_date, or
                // the query fails with an SQL error.
                st.setString(2, versionDate);
                // For debugging
                log.debug("No RUN_SEQ_NO, so picking parameters from report_set_param ");
                log.debug("sql: " + paramSql);
                log.debug("param[1] " + reportSetNo);
                log.debug("param[2] " + versionDate);

            }
            else
            {
                paramSql = "select parameter_name, parameter_value from report_set_param_gen where report_set_no = ?  "
                        + " and daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') and seq_no = ?";
                st = conn.prepareStatement(paramSql);
                st.setString(1, reportSetNo);
                st.setString(2, versionDate);
                st.setString(3, runseq_no);
                // For debugging
                log.debug("RUN_SEQ_NO found, so picking parameters from report_set_param_gen ");
                log.debug("sql: " + paramSql);
                log.debug("param[1] " + reportSetNo);
                log.debug("param[2] " + versionDate);
                log.debug("param[3] " + runseq_no);
            }

            rs = st.executeQuery();
            // The rows are consumed while the result set is open, before the finally block closes
            // it.
            this.resolveJobParams(rs);

        }  catch(SQLException e)
        {
            String msg = "Got an exception" + e.getMessage();
            log.error(msg);
            response.setStatusCode(2);
            response.setText(msg);
            // Returning only ends this method. execute detects the failure through status code 2.
            return;
        }
        finally {
            ConnectionFactory.cleanUp(st, rs);
        }
    }


    private void resolveJobParams(ResultSet rs) throws SQLException {
        if (isDebug) {
            log.debug("Business action have been triggered by scheduler, getting parameters from database...");
        }

        // With no rows, printer and exportFolder stay null, send stays false and params stays
        // empty.
        while(rs.next())
        {
            String name = rs.getString("PARAMETER_NAME");
            String value = rs.getString("PARAMETER_VALUE");

            if (name.equals(PRINTER)) {
                printer = value;
                if (isDebug) {
                    log.debug("PRINTER = " + value);
                }
            } else if (name.equals(SEND_MSG)) {
                // Only "Y" enables sending; null or any other value disables it.
                if (value != null && value.equals("Y")) {
                    send = true;
                    if (isDebug) {
                        log.debug("SEND_MSG = " + value);
                    }
                } else {
                    send = false;
                    if (isDebug) {
                        log.debug("SEND_MSG = " + value);
                    }
                }
            } else if (name.equals(EXPORT_FOLDER)) {
                exportFolder = value;
                if (isDebug) {
                    log.debug("EXPORT_FOLDER = " + value);
                }
            } else {
                if (isDebug) {
                    log.debug("Parameter " + name + " = " + value);
                }
                // Any other name becomes a report parameter. A later row with the same name
                // replaces the earlier one in the map.
                params.put(name, new ReportParameter(name, "", "", value));

            }
        }
    }

}
