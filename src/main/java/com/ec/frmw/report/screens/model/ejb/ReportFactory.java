package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.ReportDefinitionException;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Loads a Report with its parameters and its ordered job instances from the database, and works
 * out the output format when none is stored.
 */
public class ReportFactory {

	/* Instance variables */
	private Logger log = Logger.getLogger(this.getClass());
	private boolean isDebug = log.isDebugEnabled();
	private static ReportFactory reportFactory = new ReportFactory();

	public static ReportFactory getInstance() {
		return reportFactory;
	}

	/**
	 * Returns a Report based on reportNo. Is using method create(long reportNo, Connection con) to create the Report object
	 * 
	 * @param reportNo
	 *            declares the report_no
	 * @return a Report object based on the data in the database
	 * @throws ReportException
	 */
	public Report create(long reportNo) throws ReportException {
		// try-with-resources closes the connection even when create throws.
		try (Connection conn = ConnectionFactory.getConnection()) {
			return this.create(reportNo, conn);
		} catch (SQLException | NamingException e) {
			throw new ReportException("Was not able to create report object based on report number " + reportNo + ". " + e.getMessage());
		}
	}

	/**
	 * Returns a Report based on report_no, with its report parameters and job instances.
	 * 
	 * @param reportNo
	 *            declares the report_no
	 * @param con
	 *            declares the Connection object
	 * @return a Report object based on the data in the database
	 * @throws ReportException
	 */
	public Report create(long reportNo, Connection con) throws ReportException {
		// Instantiate Report
		Report report = this.instantiateReport(reportNo, con);
		if (report == null) {
			throw new ReportException("No report with report number " + reportNo + " was found.");
		}
		// Add Report Parameters
		report.addReportParameters(this.getReportParameters(reportNo, con));
		// Must run before the format fallback below, because getReportFormat reads the job
		// instance list.
		report.addJobInstanceList(this.getJobInstanceList(reportNo, con));
		// A null or empty stored format falls back to a format derived from the job instances.
		if(null == report.getFormat() || "".equals(report.getFormat())){
			report.setFormat(getReportFormat(report));
		}
		
		return report;
	}

	/**
	 * Method to instantiate Report
	 * 
	 * @param reportNo
	 *            declares the report_no
	 * @param con
	 *            declares the Connection object
	 * @return a Report object
	 * @throws ReportException
	 */
	private Report instantiateReport(long reportNo, Connection con) throws ReportException {
		// Stays null when no report row exists; create then throws a ReportException.
		Report report = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String sql = "select to_char(daytime,'YYYY-MM-DD\"T\"hh24:mi:ss') as daytime, printer_path, export_path, send_ind, report_runable_name, archive_ind, record_status,format_code, schedule_no, schedule_daytime "
					+ "from report "
					// Conditions
					+ "where report_no = ?";
			pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, reportNo);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				// Define variables
				String reportVersion = rs.getString("daytime");
				String printerPath = rs.getString("printer_path");
				String send = rs.getString("send_ind");
				String exportPath = rs.getString("export_path");
				String reportRunableName = rs.getString("report_runable_name");
				String archive = rs.getString("archive_ind");
				String acceptStatus = rs.getString("record_status");
				String formatCode = rs.getString("format_code");

				// Create report object
				report = new Report(reportNo, reportVersion, printerPath, send.equalsIgnoreCase("y"), exportPath, archive.equalsIgnoreCase("y"));
				report.setReportRunableName(reportRunableName);
				report.setAcceptStatus(acceptStatus);
				report.setFormat(formatCode);
				report.setScheduleNo(rs.getInt("schedule_no"));
				report.setScheduleDate(rs.getTimestamp("schedule_daytime"));
			}

		} catch (SQLException e) {
			throw new ReportException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}

		return report;
	}

	/**
	 * Method to get report parameters
	 * 
	 * @param reportNo
	 *            declares the report no
	 * @param conn
	 *            declares the Connection object
	 * @return Map of ReportParameter objects
	 */
	private Map<String, ReportParameter> getReportParameters(long reportNo, Connection conn) throws ReportException {
		// Vars
		Map<String, ReportParameter> reportParameters = new HashMap<String, ReportParameter>();

		if (isDebug) {
			log.debug("About to find report parameters");
		}

		// Search parameters
		String sql = "select parameter_name, parameter_type, parameter_sub_type, parameter_value, sort_order "
				// Tables
				+ " from report_param "
				// Conditions
				+ " where report_no = ?";

		// Vars
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = conn.prepareStatement(sql);

			// Parameters
			st.setLong(1, reportNo);

			if (isDebug) {
				log.debug(StringHelper.sqlPrint(sql, Long.toString(reportNo)));
			}

			rs = st.executeQuery();

			while (rs.next()) {
				// Vars
				ReportParameter parameter = null;
				String name = rs.getString("parameter_name");
				String type = rs.getString("parameter_type");
				String subType = rs.getString("parameter_sub_type");
				String value = rs.getString("parameter_value");
				double sortOrder = rs.getDouble("sort_order");

				// Create ReportRunableParam
				parameter = new ReportParameter(name, type, subType, value, sortOrder);

				if (isDebug) {
					log.debug("Found and created new report runable param: " + parameter);
				}

				// Add to collection
				reportParameters.put(name, parameter);

			}

		} catch (SQLException e) {
			throw new ReportException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}

		return reportParameters;
	}

	/**
	 * Method to get JobInstanceList
	 * 
	 * @param reportNo
	 *            declares the report no
	 * @param conn
	 *            declares the Connection object
	 * @return List of JobInstance objects
	 * @throws ReportException
	 */
	private List<JobInstance> getJobInstanceList(long reportNo, Connection conn) throws ReportException {
		// Vars
		List<JobInstance> jobInstanceList = new ArrayList<JobInstance>();

		// Report query
		String sql = "select * " + "from report_item " + "where report_no = ? " + "order by exec_order ";
		// Vars
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = conn.prepareStatement(sql);

			// Parameters
			st.setLong(1, reportNo);

			if (isDebug) {
				log.debug(StringHelper.sqlPrint(sql, String.valueOf(reportNo)));
			}

			rs = st.executeQuery();

			while (rs.next()) {
				// parameter
				long reportDefinitionNo = rs.getLong("report_definition_no");
				int execOrder = rs.getInt("exec_order");
				String jobInstanceClassName = rs.getString("job_instance_class");

				// Create JobInstance
				JobInstance jobInstance = JobInstanceFactory.create(reportNo, execOrder, jobInstanceClassName);

				// Create ReportDefinition
				ReportDefinition reportDefinition = new ReportDefinition(reportDefinitionNo);

				// Set up relation
				jobInstance.setReportDefinition(reportDefinition);
				reportDefinition.setJobInstanceClassName(jobInstanceClassName);

				// Get parameters for this JobInstance
				reportDefinition.getParameters().putAll(this.getReportItemParameters(reportNo, execOrder, "REPORT_PARAM", conn));
				reportDefinition.getReportSystemParameters().putAll(this.getReportItemParameters(reportNo, execOrder, "REPORT_SYSTEM_PARAM", conn));
				reportDefinition.getPreProcessParameters().putAll(this.getReportItemParameters(reportNo, execOrder, "REPORT_PREPROCESS_PARAM", conn));

				// Add to collection
				jobInstanceList.add(jobInstance);

			}

		} catch (SQLException | ReportDefinitionException | StoreReportException e) {
			throw new ReportException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}

		return jobInstanceList;
	}

	/**
	 * Rows are filtered by report, exec order and source table tag; each call returns a new map
	 * keyed by parameter name.
	 */
	private Map<String, ReportParameter> getReportItemParameters(long reportNo, int execOrder, String sourceTableNo, Connection conn) throws ReportException {
		// Vars
		Map<String, ReportParameter> reportParameters = new HashMap<String, ReportParameter>();

		if (isDebug) {
			log.debug("About to find report parameters");
		}

		// Search parameters
		String sql = "select parameter_name, parameter_type, parameter_sub_type, parameter_value, sort_order "
				// Tables
				+ " from report_item_param "
				// Conditions
				+ " where exec_order = ? and report_no = ? and source_table_no = ?";

		// Vars
		PreparedStatement st = null;
		ResultSet rs = null;

		try {

			st = conn.prepareStatement(sql);

			// Parameters
			st.setInt(1, execOrder);
			st.setLong(2, reportNo);
			st.setString(3, sourceTableNo);

			if (isDebug) {
				// Only reportNo is shown in this log line, not execOrder or sourceTableNo.
				log.debug(StringHelper.sqlPrint(sql, Long.toString(reportNo)));
			}

			rs = st.executeQuery();

			while (rs.next()) {
				// Vars
				ReportParameter parameter = null;
				String name = rs.getString("parameter_name");
				String type = rs.getString("parameter_type");
				String subType = rs.getString("parameter_sub_type");
				String value = rs.getString("parameter_value");
				double sortOrder = rs.getDouble("sort_order");

				// Create ReportRunableParam
				parameter = new ReportParameter(name, type, subType, value, sortOrder);

				if (isDebug) {
					log.debug("Found and created new report runable param: " + parameter);
				}

				// Add to collection
				reportParameters.put(name, parameter);

			}

		} catch (SQLException e) {
			throw new ReportException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}

		return reportParameters;
	}
	
	// Archived reports are zipped; otherwise a single shared job format is used, or zip when formats differ
	private String getReportFormat(Report report) {
		String format = "zip";
		if(!report.isArchive()){
			format = null;
			for (JobInstance jobInstance : report.getJobInstanceList()) {
				// A job with a null format resets format to null, so the next job's format is
				// accepted as if it were the first.
				if(format == null || (format != null && format.equals(jobInstance.getFormat()))){
					format = jobInstance.getFormat();
				}else{
					format = "zip";
					break;
				}
			}	
			if("xls".equals(format) && report.getJobInstanceList().size() > 1){
				format = "zip";
			}			
			return format;
		}
		return format;
	}
}
