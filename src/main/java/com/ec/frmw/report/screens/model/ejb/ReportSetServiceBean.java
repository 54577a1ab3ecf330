/*
 * Creates and later runs report set generations through a JDBC connection supplied by the caller,
 * using the report_set_generation and report tables. createReportSetGeneration assigns a sequence
 * number, inserts a NEW row, resolves each report's parameters as of a version date, creates
 * report metadata for every report in the set through ReportGenerator and copies a shared report
 * date onto the row. generateReportSet then takes that sequence number as a string, stamps start
 * and finish times, generates each report created for it and sets the status to GENERATED or ERROR
 * from the collected response text. The methods in this class never commit or close the
 * connection, so transaction handling stays with the caller.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.frmw.report.screens.exception.ReportException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * ReportSetServiceBean
 */
@Stateless
@RolesAllowed("WEB")
public class ReportSetServiceBean implements Serializable {
	
	private static final long serialVersionUID = -5743386230164052357L;
	
	/**
	 * Values written to report_set_generation.STATUS: NEW when the row is inserted, then GENERATED
	 * or ERROR once generateReportSet has run.
	 */
	public final static String GENERATION_STATUS_NEW = "NEW";
	public final static String GENERATION_STATUS_GENERATED = "GENERATED";
	public final static String GENERATION_STATUS_ERROR = "ERROR";
	
	/**
	 * For being able to use this bean from other ejb beans.
	 */
	static public ReportSetServiceBean getReportSetServiceBean()
			throws NamingException {
		// A new InitialContext is built on each call; a NamingException surfaces if nothing is
		// bound under the global name.
		InitialContext ctx = new InitialContext();
		return (ReportSetServiceBean) ctx.lookup(JNDI_GLOBAL_NAME);
	}
	
	/**
	 * For using internal lookup
	 */
	public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-report/"
			+ ReportSetServiceBean.class.getSimpleName();
	/**
	 * Equivalent lookup names that resolve within the same application and the same module
	 * namespaces.
	 */
	public static final String JNDI_APP_NAME = "java:app/frmw-report/"
			+ ReportSetServiceBean.class.getSimpleName();
	public static final String JNDI_MODULE_NAME = "java:module/"
			+ ReportSetServiceBean.class.getSimpleName();

	/**
	 * Parameter names that getReportParameters treats as delivery settings rather than report
	 * parameters; they take the set-level value only.
	 */
	private final static String PRINTER = "PRINTER";
	private final static String SEND_MSG = "SEND_MSG";
	private final static String EXPORT_FOLDER = "EXPORT_FOLDER";

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Creates a new report set generation.
	 * @param reportSetNo A report set no
	 * @param scheduledTime	Time at which the report set generation is scheduled
	 * @param conn The DB Connection
	 * @return The generated seq no
	 * @throws ReportException
	 */
	public long createReportSetGeneration(long reportSetNo, String versionDate, String scheduledTime, UserEvent userEvent, Connection conn) throws ReportException  {
		
		try {
			// Order matters: the sequence number must exist before the row is inserted, and the
			// report date lookup reads report rows that createReportGenerations has just created
			// under that number.
			long reportSetGenSeqNo = createNewSequenceNoForReportSetGeneration(conn);
			insertNewReportSetGeneration(reportSetNo, reportSetGenSeqNo, scheduledTime, conn);

			Map<String, Parameters> paramsForAllReports = getReportParameters(reportSetNo, versionDate, conn);
			createReportGenerations(reportSetNo, versionDate, reportSetGenSeqNo, paramsForAllReports, userEvent, conn);

			// Copy the common report date of the generated reports onto the report set generation.
			String reportDate = findReportDateForReportSetGeneration(reportSetGenSeqNo, conn);
			// Null means there were no reports or their dates differ, in which case the row keeps
			// no report date.
			if (reportDate != null) {
				updateReportDateForReportSetGeneration(reportSetGenSeqNo, reportDate, conn);
			}
			
			return reportSetGenSeqNo;
		}
		catch (SQLException sqlException) {
			// Only SQLException is wrapped here; a ReportException from parameter checks passes
			// through unchanged, and rows inserted before the failure are not removed by this
			// method.
			throw new ReportException("Was not able to create new report set generation. " + sqlException.getMessage(), sqlException);
		}
	}
	
	/**
	 * Generates reports for the given report seq no.
	 */
	public String generateReportSet(String reportSetGenerationSeqNo, UserEvent userEvent, Connection conn) throws ReportException {
		try {
			// Start and finish times are written around the whole run, so the finish time is set
			// even when some reports failed.
			setGenerationStartTime(reportSetGenerationSeqNo, conn);
			String response = generateReports(reportSetGenerationSeqNo, userEvent, conn);
			setGenerationFinishedTime(reportSetGenerationSeqNo, conn);
			// generateReports adds a "Failed:" line for each report whose generation threw a
			// ReportException, so one failed report marks the whole set as ERROR.
			if (response.contains("Failed")) {
				updateGenerationStatus(reportSetGenerationSeqNo, GENERATION_STATUS_ERROR, conn);
			}
			else {
				updateGenerationStatus(reportSetGenerationSeqNo, GENERATION_STATUS_GENERATED, conn);
			}
			return response;
		}
		catch (SQLException sqlException) {
			// The status is set to ERROR on a best-effort basis.
			try {
				// If this update also fails, the original failure stays the cause and the update
				// failure is attached to it as suppressed.
				updateGenerationStatus(reportSetGenerationSeqNo, GENERATION_STATUS_ERROR, conn);
			}
			catch (SQLException e) {
				// The generation failure is the cause; the status update failure is added to it.
				sqlException.addSuppressed(e);
				throw new ReportException("Report set generation failed. Was not able to update generation status.", sqlException);
			}
			throw new ReportException("Report set generation failed. ", sqlException);
		}
	}

	private long createNewSequenceNoForReportSetGeneration(Connection conn) throws SQLException, ReportException {
		// The sequence value comes from a database key function, so uniqueness is up to that
		// function rather than to this bean.
		String get_seq_no_sql = "SELECT EcDp_System_Key.assignNextNumber('REPORT_SET_GENERATION') AS SEQ_NO FROM DUAL";
		
		try ( PreparedStatement stmt = conn.prepareStatement(get_seq_no_sql); ) {
			log.debug("Running sql " + get_seq_no_sql);
			try (ResultSet resultSet = stmt.executeQuery()) {
				if (resultSet.next()) {
					return resultSet.getLong("SEQ_NO");
				}
				// Reached only if the query returns no row.
				throw new ReportException("Was not able to create new sequence number for REPORT_SET_GENERATION");
			}
		}
	}

	private void insertNewReportSetGeneration(long reportSetNo, long reportSetGenSeqNo, String scheduledTime, Connection conn) throws SQLException {
		// scheduledTime must match the pattern yyyy-MM-dd'T'HH24:mi:ss with a literal T, or
		// to_date fails and the insert throws.
		String insertSql = "INSERT INTO report_set_generation (REPORT_SET_NO, SEQ_NO, STATUS, SCHEDULED_TIME) "
				+ "VALUES ( ?, ? , ?, to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') )";
		
		try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
			stmt.setLong(1, reportSetNo);
			stmt.setLong(2, reportSetGenSeqNo);
			stmt.setString(3, GENERATION_STATUS_NEW);
			stmt.setString(4, scheduledTime);
			stmt.executeUpdate();
			log.debug("New report set generation inserted with report_set_no = " + reportSetNo + " and seq_no = " + reportSetGenSeqNo + ".");
		}
	}

	private String findReportDateForReportSetGeneration(long reportSetGenSeqNo, Connection conn) throws ReportException {
		// report_set_seq_no on report holds the generation sequence number, and distinct collapses
		// reports that share a date into one row.
		String sql = "select distinct(to_char(report_date, 'YYYY-MM-DD\"T\"hh24:mi:ss')) report_date from report r where report_set_seq_no =  ?";
		String reportDate = null;
		try (PreparedStatement st = conn.prepareStatement(sql);) {
			st.setLong(1, reportSetGenSeqNo);
			try (ResultSet rs = st.executeQuery();) {
				if (rs.next()) {
					reportDate = rs.getString("report_date");
					// There should only be one date for all reports in at report set.
					// This is currently one of the assumptions of the report set
					// functionality and solution.
					if (rs.next()) {
						// Example: three reports, two with one date and one with another, give two
						// distinct rows, so the second next() succeeds and null is returned.
						reportDate = null;
					}
				}
				return reportDate;
			}

		}
		catch (SQLException sqlException) {
			throw new ReportException("Error occured when trying to find the report date for the report set.", sqlException);
		}
	}

	private void updateReportDateForReportSetGeneration(long reportSetGenSeqNo, String reportDate, Connection conn) throws ReportException {
		String updateSql = "update report_set_generation set report_date = to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') where seq_no = ?";
		try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
			stmt.setString(1, reportDate);
			stmt.setLong(2, reportSetGenSeqNo);

			stmt.executeUpdate();
		}
		catch (SQLException sqlException) {
			throw new ReportException("Was not able to update report set generation with report date. ", sqlException);
		}
	}

	
	private void createReportGenerations(long reportSetNo, String versionDate, long reportSetGenSeqNo, Map<String, Parameters> paramsForAllReports, UserEvent userEvent, Connection conn) throws SQLException, ReportException {
		// Picks every report in the set with the version of its report group in effect at
		// versionDate, that is the latest daytime not after it; a report whose group has no such
		// version produces no row and gets no metadata.
		String sql = "select rsl.report_runable_no, rsl.ref_no, to_char(rdg.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') daytime " + 
				"from  report_set_list rsl, " + 
				"report_runable rr, " + 
				"report_def_grp_version rdg " + 
				"where rsl.report_runable_no = rr.report_runable_no " + 
				"and rsl.report_set_no =  ? " + 
				"and rdg.rep_group_code = rr.rep_group_code " +
				"and rdg.daytime = " + 
				"(SELECT MAX(daytime) " + 
				"FROM report_def_grp_version " + 
				"WHERE rep_group_code = rdg.rep_group_code " + 
				"AND daytime <= to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'))";
		try (PreparedStatement st = conn.prepareStatement(sql);) {
			st.setLong(1, reportSetNo);
			st.setString(2, versionDate);
			try (ResultSet rs = st.executeQuery();) {
				// One generator serves every report of the set.
				ReportGenerator reportGenerator = new ReportGenerator();
				while (rs.next()) {
					long reportRunable = rs.getLong("REPORT_RUNABLE_NO");
					long refNo = rs.getLong("REF_NO");
					String reportVersion = rs.getString("DAYTIME");
					
					// The map is keyed by ref_no as text, so the numeric reference is converted
					// before lookup.
					Parameters params = paramsForAllReports.get(Long.toString(refNo));
					if (params != null) {
						reportGenerator.createReportMetaData(reportRunable, reportVersion, userEvent, params.printer, params.sendMsg, params.exportFolder, null, params.reportParams, reportSetGenSeqNo, refNo, conn);
						
					}
					else {
						// A report with no parameter rows gets no printer, no message sending, no
						// export folder and no report parameters.
						reportGenerator.createReportMetaData(reportRunable, reportVersion, userEvent, null, false, null, null, null, reportSetGenSeqNo, refNo, conn);
					}
				}
			}
		}
	}
	
	/**
	 * Get the parameters for all report from the given report set.
	 * Report specific parameter takes precedence on report set parameters.
	 */
	private Map<String, Parameters> getReportParameters(long reportSetNo, String versionDate, Connection conn) throws SQLException, ReportException {
		// Each row pairs a report parameter with the set parameter of the same name, each at its
		// latest version not after versionDate; end_daytime is the start of the report parameter's
		// next version, or null if none exists. A report parameter with no same-named set
		// parameter is dropped by the join.
		String paramSql =  "select repList.ref_no, "
	    		+ "repParam.parameter_name, "		
	    		+ "repParam.parameter_value report_param_value, "
	    		+ "repSetParam.parameter_value report_set_param_value, "
	    		+ " repParam.parameter_type,   " 
	    		+ "   repParam.parameter_sub_type, "
	    		+ "rdg.rep_date_parameter, "	
	    		+ "to_char(repParam.daytime, 'YYYY-MM-DD\"T\"hh24:mi:ss') daytime, "
	    		+ "         (select to_char(min(daytime), 'YYYY-MM-DD\"T\"hh24:mi:ss') "
	    		+ "          from report_set_report_param "
	    		+ "          where report_set_no = repList.report_set_no "
	    		+ "             and ref_no = repList.ref_no "
	    		+ "            and parameter_name = repParam.parameter_name "
	    		+ "            and daytime > repParam.daytime) end_daytime "
	    		+ "from report_set_report_param repParam, "
	    		+ "report_set_param repSetParam, " 
	    		+ "report_set_list repList, "
	    		+ "report_runable rr, "
	    		+ "report_definition_group rdg "
	    		+ "where repList.report_set_no = ? "
	    		+ "and repParam.report_set_no = repList.report_set_no "
	    		+ "and repSetParam.report_set_no = replist.report_set_no "
	    		+ "and repList.ref_no = repParam.Ref_No  "	
	    		+ "and repSetParam.parameter_name = repParam.parameter_name "
	    		+ "and repList.report_runable_no = rr.report_runable_no "	
	    		+ "and rr.rep_group_code = rdg.rep_group_code "
	    		+ "and repParam.daytime =  ( select max(daytime)  					" 
	    		+ "from report_set_report_param " 				
	    		+ "where report_set_no = ? and ref_no = repParam.ref_no and parameter_name = repParam.parameter_name and daytime <= to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')) "
	    		+ "and repSetParam.daytime = ( select max(daytime) " 				
	    		+ "from report_set_param " 				
	    		+ "where report_set_no = ? and parameter_name = repSetParam.parameter_name and daytime <= to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')) ";
		
		Map<String, Parameters> paramsForAllReports = new HashMap<>();
		try (PreparedStatement st = conn.prepareStatement(paramSql);) {
			// Positions 1, 2 and 4 bind the report set number in the outer query and both
			// subqueries; 3 and 5 bind the version date.
			st.setLong(1, reportSetNo);
			st.setLong(2, reportSetNo);
			st.setString(3, versionDate);
			st.setLong(4, reportSetNo);
			st.setString(5, versionDate);
			try (ResultSet rs = st.executeQuery();) {
				log.debug("sql: " + paramSql);
				log.debug("param[1] " + reportSetNo);
				log.debug("param[2] " + versionDate);
				while (rs.next()) {
					String refNo = rs.getString("ref_no");
					String paramName = rs.getString("parameter_name");
					String reportParamValue = rs.getString("report_param_value");
					String reportSetParamValue = rs.getString("report_set_param_value");
					String paramType = rs.getString("parameter_type");
					String paramSubType = rs.getString("parameter_sub_type");
					String reportDateParam = rs.getString("rep_date_parameter");
					String daytime = rs.getString("daytime");
					String endDaytime = rs.getString("end_daytime");
					
					// Rows arrive one per parameter, so a report's holder is created on its first
					// row and filled by the later ones.
					Parameters params = paramsForAllReports.get(refNo);
					if (params == null) {
						params = new Parameters();
						paramsForAllReports.put(refNo, params);
					}
					
					// The three delivery settings read the set-level value only; sendMsg becomes
					// true only on "Y" and is never set back to false by later rows.
					switch (paramName) {
						case PRINTER :
							params.printer = reportSetParamValue;
							break;
						case SEND_MSG :
							if ("Y".equals(reportSetParamValue)) {
								params.sendMsg = true;
							}
							break;
						case EXPORT_FOLDER:
							params.exportFolder = reportSetParamValue;
							break;
						default:
							// For every other parameter a report-level value wins, and the
							// set-level value is used only when the report value is null.
							String value = reportParamValue == null ? reportSetParamValue : reportParamValue;

							// Date parameters may need to have the past/future restriction check.
							// Custom date parameters such as dates in another table can not be checked.
							// This may not be the best check but it covered the most common case.					
							checkReportDateValidity(paramName, paramSubType, reportDateParam, value, daytime, endDaytime);
							
							params.reportParams.put(paramName, new ReportParameter(paramName, paramType, paramSubType, value));
					}
				}
			}
		}	
		return paramsForAllReports;
	}

	
	
	/**
	 * Per-report holder of delivery settings and report parameters keyed by name, with defaults
	 * used when a setting has no row.
	 */
	class Parameters {
		public Map<String, ReportParameter> reportParams = new HashMap<>();
		public String exportFolder = null;
		public boolean sendMsg = false;
		public String printer = null;
	}
	
	
	private void checkReportDateValidity(String paramName, String paramSubType, String reportDateParam,
			String paramValue, String versionDaytime, String versionEndDaytime) throws ReportException {
		
		// Date parameters may need to have the past/future restriction check.
		// Custom date parameters such as dates in another table can not be checked.
		// This may not be the best check but it covered the most common case.
		// If the parameter carries the report date, the past/future restrictions
		// for the version chosen are applied on the parameter. Otherwise the parameter is left
		// untouched.
		if (paramValue != null && paramSubType.contains("DATE") && paramName.equals(reportDateParam)) {
			
			try {
				// All three strings share the layout produced by the to_char calls in the
				// parameter query, so any other layout ends in the ParseException branch.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date versionDaytimeDate = dateFormat.parse(versionDaytime);
				Date versionEndDaytimeDate = versionEndDaytime != null ? dateFormat.parse(versionEndDaytime) : null;
				Date paramValueDate = dateFormat.parse(paramValue);
				
				// The allowed range is half-open: a value equal to the version start passes, one
				// equal to the next version's start fails, and with no next version any value at
				// or after the start passes.
				if (paramValueDate.before(versionDaytimeDate) || (versionEndDaytimeDate != null && (paramValueDate.after(versionEndDaytimeDate) || paramValueDate.equals(versionEndDaytimeDate)))) {
					throw new ReportException("The navigator date (version date) is not correct with respect to the date set on the report date parameter '" + paramName +"'.");
				}
			}
			catch (ParseException e) {
				throw new ReportException("Not able to parse daytime parameter when evaluating report date. ");
			}
		}
	}

	private void setGenerationStartTime(String reportSetGenerationSeqNo, Connection conn) throws SQLException {
		// Times come from a database date function, not the application server clock.
		String updateSql = "update report_set_generation  set generation_started = EcDp_Date_Time.getCurrentSysdate() " + 
				"where seq_no = ?";
		try ( PreparedStatement stmt = conn.prepareStatement(updateSql)) {
			stmt.setString(1, reportSetGenerationSeqNo);
			stmt.executeUpdate();
		}	
	}

	private void setGenerationFinishedTime(String reportSetGenerationSeqNo, Connection conn) throws SQLException {
		String updateSql = "update report_set_generation  set generation_finished = EcDp_Date_Time.getCurrentSysdate() " + 
				"where seq_no = ?";
		try ( PreparedStatement stmt = conn.prepareStatement(updateSql)) {
			stmt.setString(1, reportSetGenerationSeqNo);
			stmt.executeUpdate();
		}
	}
	
	private void updateGenerationStatus(String reportSetGenerationSeqNo, String status, Connection conn) throws SQLException {
		// The sequence number is bound as a string here and in the other updates keyed by the
		// generation's string number.
		String updateSql = "update report_set_generation set status = ? where seq_no = ?";
		try ( PreparedStatement stmt = conn.prepareStatement(updateSql)) {
			stmt.setString(1, status);
			stmt.setString(2, reportSetGenerationSeqNo);
			stmt.executeUpdate();
		}
	}
	
	private String generateReports(String reportSetGenerationSeqNo, UserEvent userEvent, Connection conn) throws SQLException, ReportException  {
		// Collects one line per report plus a "Failed:" line for each failure, which
		// generateReportSet scans.
		StringBuffer response = new StringBuffer();
		
		// Selects the reports that createReportGenerations linked to this generation through
		// report_set_seq_no.
		String sql = "select report_no, report_set_rep_ref_no from report r where r.report_set_seq_no = ?";
		try (PreparedStatement st = conn.prepareStatement(sql);) {
			st.setString(1, reportSetGenerationSeqNo);
			try (ResultSet rs = st.executeQuery();) {
				ReportGenerator reportGenerator = new ReportGenerator();
				while (rs.next()) {
					long reportNo = rs.getLong("REPORT_NO");
					long refNo = rs.getLong("REPORT_SET_REP_REF_NO");
					// Catching per report lets the remaining reports still run after one fails; an
					// SQLException is not caught and ends the loop, sending generateReportSet into
					// its error branch.
					try {
						response.append("Generating report with reference no = " + refNo + "\n");
						reportGenerator.generate(reportNo, userEvent, conn);
					}
					catch (ReportException reportException) {
						response.append("     Failed: " + reportException.getMessage() + "\n");
					}
				}
			}
		}
		
		return response.toString();
	}
	
}
