/*
 * Runs from the scheduler and generates every auto-scheduled runnable report of one report group.
 * resolveJobParams first reads the scheduler event: REPORT gives the group code, PRINTER and
 * EXPORT_FOLDER are copied, and SEND_MSG sets the send flag. Any other name is kept as a macro
 * parameter only when isMacro finds it registered for the ReportEngineScheduled action. execute
 * then selects each distinct parameter version of the group's runnables with auto_schedule_ind
 * 'Y'. It calls ReportGenerator.generate once per row with the collected printer, send flag,
 * export folder and macros. The first SQL or report failure stops the loop and sets status 2.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GenerateReportActionScheduled extends AbstractBusinessAction{

	/**
	 * Read once when the action is created; the debug logging in this action depends on it.
	 */
	private boolean isDebug = log.isDebugEnabled();
	 private static final String REPORT = "REPORT";
	 private static final String PRINTER = "PRINTER";
	 private static final String SEND_MSG = "SEND_MSG";
	 private static final String EXPORT_FOLDER = "EXPORT_FOLDER";

	private String reportGroupCode;
	private String printer;
	private boolean send;
	private String exportFolder;
	private Map<String, ReportParameter> macroParams = new HashMap<String, ReportParameter>();

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		response.setText("Generated report successfully.");

		PreparedStatement st = null;
		ResultSet rs = null;
		ReportGenerator reportGenerator = new ReportGenerator();

		try {
			/// Determine Job parameters (if exist)
			resolveJobParams(conn);

			//
			// Generate a report for each version of the runnable reports in the group that are configured for scheduling.
			String sql  ="select distinct to_char(rrp.daytime,'YYYY-MM-DD\"T\"hh24:mi:ss') as daytime, rr.report_runable_no from report_runable rr, report_runable_param rrp "
								 + " where rr.auto_schedule_ind = 'Y' and rr.rep_group_code = ? "
								 + " and  rr.report_runable_no = rrp.report_runable_no ";
			// The join with report_runable_param gives one row per distinct parameter daytime. A
			// runnable with parameters at two daytimes is therefore generated twice, once per
			// version. A runnable with no parameter rows is not generated at all. The daytime is
			// passed on as text in the to_char format.
			st = conn.prepareStatement(sql);
			st.setString(1, reportGroupCode);
			rs = st.executeQuery();
			while(rs.next()) {
				long reportRunable  = rs.getLong("REPORT_RUNABLE_NO");
				String reportVersion =  rs.getString("DAYTIME");
				// The report number and version are appended to the text for each row, so a
				// successful run lists every report that was generated.
				response.setText(response.getText() + " Report No = " + reportRunable);
				response.setText(response.getText() + " reportVersion = " + reportVersion);

				reportGenerator.generate(reportRunable, reportVersion, userEvent, printer, send, exportFolder, macroParams, null, conn);
			}

		} catch(SQLException e){
			// A failure ends the loop, so later reports in the group are skipped. The error
			// message replaces the text accumulated so far.
			String msg = "Got an exception" + e.getMessage();
			log.error(msg, e);
			response.setStatusCode(2);
			response.setText(msg);
        } catch(ReportException e){
			String msg = "Got an exception" + e.getMessage();
			log.error(msg, e);
			response.setStatusCode(2);
			response.setText(msg);
        } finally {
			// Only the statement and result set are released here; the connection belongs to the
			// caller.
			ConnectionFactory.cleanUp(st, rs);
		}

		return response;
	}

	private void resolveJobParams(Connection conn) throws SQLException {
		if (isDebug) {
			log.debug("Business action have been triggered by scheduler, getting parameters from scheduler event...");
		}

		Iterator it = userEvent.getParmeters().entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry parameter = (Map.Entry)it.next();

			String param_name = (String)parameter.getKey();
			String value = (String)parameter.getValue();

			if (param_name.equals(REPORT)) {
				reportGroupCode = value;
				if (isDebug) {
					log.debug("REPORT = " + value);
				}
			} else if (param_name.equals(PRINTER)) {
				printer = value;
				if (isDebug) {
					log.debug("PRINTER = " + value);
				}
			} else if (param_name.equals(SEND_MSG)) {
				// Only the exact value "Y" turns sending on; null or any other value turns it off.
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
			} else if (param_name.equals(EXPORT_FOLDER)) {
				exportFolder = value;
				if (isDebug) {
					log.debug("EXPORT_FOLDER = " + value);
				}
			} /*
				 * Accepted macro parameters are registered as action parameters
				 * of the ReportEngineScheduled business action.
				 */
			else if (isMacro(param_name, conn)) {
				if (isDebug) {
					log.debug("Macro " + param_name + " = " + value);
				}
				// Names that are neither a known job parameter nor a registered macro are dropped
				// without a message.
				macroParams.put(param_name, new ReportParameter(param_name, "", "", value));
			}
		}
	}

	private boolean isMacro(String paramName, Connection conn) throws SQLException {
		if (isDebug) {
			log.debug("Checking if parameter " + paramName + " is a macro.");
		}
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			String sql = " select ap.name from  business_action ba, action_parameter ap, action_instance_value aiv, action_instance_macro aim "
					+ " where ba.name= 'ReportEngineScheduled' "
					+ " and ba.business_action_no = ap.business_action_no "
					+ " and ap.action_parameter_no = aiv.action_parameter_no "
					+ " and aiv.action_instance_no = aim.action_instance_no "
					+ " and aiv.action_parameter_no = aim.action_parameter_no "
					+ " and ap.name = ?";
			st = conn.prepareStatement(sql);
			st.setString(1, paramName);

			rs = st.executeQuery();
			// One matching row is enough to count the name as a macro; no row means it is not one.
			if (!rs.next()) {
				return false;
			}

			return true;

		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}
	}

}
