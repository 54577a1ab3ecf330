/*
 * Builds a ReportDefinition for one definition number from three queries run in order on one
 * connection: the definition's own parameters, the report system parameters of its template, and
 * the job instance class name. Caller-supplied job parameters override a stored value only when
 * they match by name or alias with the same type and sub type. A parameter of type EC_CODE_TYPE
 * with sub type REPORT_PREPROCESS_CLASS has its code resolved through getPreProcessClass and goes
 * to the pre-process map instead of the ordinary one. A single shared instance is returned by
 * getInstance and can be replaced with setInstance.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.model.ejb.exception.ReportDefinitionException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ReportDefinitionFactory {

	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * Fixed at construction; later log level changes are ignored by these checks.
	 */
	private boolean isDebug = log.isDebugEnabled();

	/**
	 * Created when the class loads and shared by all getInstance callers.
	 */
	private static ReportDefinitionFactory instance = new ReportDefinitionFactory();

	public ReportDefinition create(long reportDefNo, Map<String, ReportParameter> jobParameters)
			throws ReportDefinitionException {
		// Built before any query and returned only if all three queries succeed; a failure
		// surfaces as ReportDefinitionException.
		ReportDefinition reportDefinition = new ReportDefinition(reportDefNo);

		if (isDebug) {
			log.debug("Creating report definition instance for " + reportDefNo + "...");
		}

		if (isDebug) {
			log.debug("Start resolving parameters for report definition...");
		}

		// One row per parameter of the definition, kept only where the database function
		// isReportDefInGroup returns 'Y'.
		String sql = "select rdp.alias, rdp.parameter_name, rdp.parameter_type, rdp.parameter_sub_type, rdp.parameter_value "
				+ " from report_definition rd, report_definition_param rdp "
				+ " where ecbp_report.isReportDefInGroup(rd.report_definition_no,rd.rep_group_code) = 'Y' "
				// joins
				+ "and rd.report_definition_no = rdp.report_definition_no "
				// conditions
				+ " and rd.report_definition_no = ?"; // 1 parameter

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			// The same connection is used by all three queries below and is closed in the last
			// finally block, or where a query before it fails.
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);

			// Set parameter 1
			pstmt.setLong(1, reportDefNo);

			// Log
			log.debug(StringHelper.sqlPrint(sql, Long.toString(reportDefNo)));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Vars
				String name = rs.getString("parameter_name");
				String type = rs.getString("parameter_type");
				String subType = rs.getString("parameter_sub_type");
				String value = rs.getString("parameter_value");
				String alias = rs.getString("alias");
				// Find JobParameter that match
				ReportParameter jobParameter = jobParameters.get(name);
				if (jobParameter == null) {
					jobParameter = jobParameters.get(alias);
				}

				if (isDebug) {
					log.debug("Parameter =  " + name + " with value " + value + " JobParameter = "
							+ (jobParameter == null ? "null" : jobParameter.getName()));
				}

				ReportParameter reportParameter = null;
				// Finding an entry is not enough: its own type, sub type and name must also agree
				// with the row, otherwise the stored parameter_value is kept.
				if (jobParameter != null && jobParameter.getSubType().equals(subType)
						&& jobParameter.getType().equals(type)
						&& (jobParameter.getName().equals(name) || jobParameter.getName().equals(alias))) {
					if (isDebug) {
						log.debug("This parameter matches: Name = " + name + " type = " + type + " sub_type = "
								+ subType);
					}
					// Find matching parameter in job definition parameters and use
					// its value instead
					String val = jobParameter.getValue();
					if (isDebug) {
						log.debug("Setting value of report parameter " + name + " to " + val);
					}
					reportParameter = new ReportParameter(name, type, subType, val);
				} else {
					reportParameter = new ReportParameter(name, type, subType, value);
					if (isDebug) {
						log.debug("Existing value on parameter " + name + " is " + value);
					}
				}

				// handle EC_CODE_TYPE and REPORT_PREPROCESS_CLASS
				if (reportParameter != null && "EC_CODE_TYPE".equals(reportParameter.getType())
						&& "REPORT_PREPROCESS_CLASS".equals(reportParameter.getSubType())) {
					String preProcessClass = this.getPreProcessClass(reportParameter.getValue(), conn);
					if (preProcessClass != null && preProcessClass.length() > 0) {
						if (isDebug) {
							log.debug("Setting value of report parameter " + name + " to " + preProcessClass);
						}
						// Replace the code value with the resolved pre-process class name
						reportParameter.setValue(preProcessClass);
						// put this report parameter in PreProcess collection. We are not using
						// this parameter in the collection parameters
						reportDefinition.addPreProcessParameter(name, reportParameter);
					}
				} else {
					// Add to collection
					reportDefinition.addParameter(name, reportParameter);
				}
			}
		} catch (SQLException e1) {
			// Failures inside getPreProcessClass land here too, since its SQLException passes
			// straight up.
			ConnectionFactory.cleanUp(conn);
			throw new ReportDefinitionException("Not able to read report definition. Attemp to run the following sql failed. " + StringHelper.sqlPrint(sql, Long.toString(reportDefNo)) + " " + e1.getMessage());
		} catch (NamingException e) {
			// Thrown when no connection could be obtained, so there is no connection to close.
			throw new ReportDefinitionException("Not able to read report definition. Attemp to run the following sql failed. " + StringHelper.sqlPrint(sql, Long.toString(reportDefNo)) + " " + e.getMessage());
		}finally{
			// Closing the statement and result set after each query lets the same variables be
			// reused for the next one while the connection stays open.
			ConnectionFactory.cleanUp(pstmt, rs);
		}

		// ------------------------------------------------------------------------------------------
		// Find Report System Parameters
		// ------------------------------------------------------------------------------------------

		if (isDebug) {
			log.debug("Start resolving report system parameters for report definition...");
		}

		// Template parameters of type REPORT_SYSTEM_PARAM for the definition's template, with the
		// same 'Y' group check.
		sql = " SELECT rtp.parameter_name, rtp.parameter_type, rtp.parameter_sub_type, rtp.parameter_static_value "
				+ " FROM report_definition rd, report_definition_group rdg, report_template rt, report_template_param rtp "
				+ " WHERE ecbp_report.isReportDefInGroup(rd.report_definition_no,rdg.rep_group_code) = 'Y' "
				+ "AND rd.rep_group_code = rdg.rep_group_code "
				+ " AND rd.template_code = rt.template_code "
				+ " AND rt.template_code = rtp.template_code " + " AND rtp.parameter_type = 'REPORT_SYSTEM_PARAM' "
				+ " AND rd.report_definition_no = ?";

		try{
			// Reuses the connection left open by the first block.
			pstmt = conn.prepareStatement(sql);

			// Set parameter 1
			pstmt.setLong(1, reportDefNo);

			// Log
			log.debug(StringHelper.sqlPrint(sql, Long.toString(reportDefNo)));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Vars
				String name = rs.getString("parameter_name");
				String type = rs.getString("parameter_type");
				String subType = rs.getString("parameter_sub_type");
				String value = rs.getString("parameter_static_value");

				// System parameters take the template's static value as is; job parameters never
				// override them.
				reportDefinition.addReportSystemParameter(name, new ReportParameter(name, type, subType, value));

			}
		} catch (SQLException e1) {
			ConnectionFactory.cleanUp(conn);
			throw new ReportDefinitionException("Not able to read report definition. Attemp to run the following sql failed. " + StringHelper.sqlPrint(sql, Long.toString(reportDefNo)) + " " + e1.getMessage());
		}finally{
			ConnectionFactory.cleanUp(pstmt, rs);
		}

		// ------------------------------------------------------------------------------------------
		// Find Report instance class name
		// ------------------------------------------------------------------------------------------

		sql = "select pc.description as class_name " + "  from prosty_codes pc "
				+ " where pc.code_type = 'REPORT_SYSTEM' " + "   and code in (select rt.report_system_code "
				+ "                  from report_template rt, report_definition rd "
				+ "                 where rt.template_code = rd.template_code "
				+ "                   and rd.report_definition_no = ?)";

		try{
			pstmt = conn.prepareStatement(sql);

			// Set parameter 1
			pstmt.setLong(1, reportDefNo);

			// Log
			log.debug(StringHelper.sqlPrint(sql, Long.toString(reportDefNo)));

			rs = pstmt.executeQuery();

			// With several matching codes the last row read wins; with none the class name stays
			// null.
			while (rs.next()) {
				reportDefinition.setJobInstanceClassName(rs.getString("class_name"));
			}
		} catch (SQLException e1) {
			throw new ReportDefinitionException("Not able to read report definition. Attemp to run the following sql failed. " + StringHelper.sqlPrint(sql, Long.toString(reportDefNo)) + " " + e1.getMessage());
		}finally{
			// The connection is closed here, after the third query.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return reportDefinition;
	}

	public static ReportDefinitionFactory getInstance() {
		return instance;
	}

	/**
	 * Replaces the shared factory for every later getInstance caller.
	 */
	public static void setInstance(ReportDefinitionFactory instance) {
		ReportDefinitionFactory.instance = instance;
	}

	/**
	 * Maps a pre-process code to its alt_code in prosty_codes under code type
	 * REPORT_PREPROCESS_CLASS, returning null when no row exists; it reuses the caller's
	 * connection and leaves it open.
	 */
	private String getPreProcessClass(String code, Connection con) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String altCode = null;
		try {
			String sql = "select alt_code from prosty_codes where code_type=? and code=?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, "REPORT_PREPROCESS_CLASS");
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			// Only the first row is used.
			if (rs.next()) {
				altCode = rs.getString("alt_code");
			}
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
		return altCode;
	}

}
