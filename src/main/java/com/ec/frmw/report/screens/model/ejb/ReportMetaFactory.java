/*
 * Builds a ReportMeta for one report runnable by reading its parameters, group code, name, archive
 * flag, date-parameter name and report definitions from the database, all through the caller's
 * Connection. create is the only entry point and fixes the order: resolve a missing version first,
 * then load runnable parameters (macro values replace stored ones), then add printer, send and
 * export parameters, then the group settings, and last the definitions. The definitions come last
 * because each one is built from the parameter map collected before it. Every SQLException, and
 * any ReportDefinitionException raised while building definitions, is rethrown as a
 * ReportException.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.frmw.report.screens.exception.ReportException;
import com.ec.frmw.report.screens.model.ejb.exception.ReportDefinitionException;
import com.ec.frmw.report.screens.util.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responsible for creating the ReportMeta object, which encapsulates the report
 * runable with its report definitions and parameters. This factory reads the
 * report runable, the report meta data and the parameters from the database.
 */
public class ReportMetaFactory {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * Read once when the factory is constructed, so a later change of the logger level does not
	 * change the guarded SQL logging of this instance.
	 */
	private boolean isDebug = log.isDebugEnabled();	
	private static final String REPORT_GROUP = "REP_GROUP_CODE";
	private static final String REPORT_RUNNABLE_NAME = "NAME";
	private static final String ARCHIVE_IND = "ARCHIVE_IND";
	private static final String REPORT_DATE_PARAMETER = "REP_DATE_PARAMETER";

	/**
	 * Creates the report meta object, which contains all data to generate a
	 * report.
	 * 
	 * @throws ReportException 
	 */
	public ReportMeta create(long reportRunnable, String reportVersion,
			String printerPath, boolean send, String exportPath,
			Map<String, ReportParameter> macroParams,
			Map<String, ReportParameter> reportParams, 
			Long reportSetGenSeqNo, Long reportSetRepRefNo,
			Connection conn) throws ReportException {

		// With no version given, the earliest definition daytime of the runnable's group is used;
		// its text format matches the to_date mask used by the version-filtered queries below.
		if (reportVersion == null) {
			reportVersion = getFirstReportVersion(reportRunnable, conn);
		}

		ReportMeta reportMeta = new ReportMeta(reportRunnable, reportVersion,
				printerPath, send, exportPath, macroParams, reportParams,
				reportSetGenSeqNo, reportSetRepRefNo);

		// This list should first be retrieved, since it includes the macro parameters
		reportMeta.addReportRunableParameters(getReportRunableParameters(
				reportMeta, conn));

		// Add other parameters from printer path, send and export path
		if (printerPath != null && !printerPath.equals("")) {
			// These entries are added after the database parameters, so their keys are already in
			// the meta's map when the definitions are built; empty or null printer and export
			// paths add nothing.
			reportMeta.addReportRunableParameter("PRINTER",
					new ReportParameter("PRINTER", "EC_BASIC_TYPE", "STRING",
							printerPath));
		}
		if (send) {
			reportMeta.addReportRunableParameter("SEND_MSG", new ReportParameter(
					"SEND_MSG", "EC_BASIC_TYPE", "STRING", "Y"));
		}
		if (exportPath != null && !exportPath.equals("")) {
			reportMeta.addReportRunableParameter("EXPORT_FOLDER", new ReportParameter(
					"EXPORT_FOLDER", "EC_BASIC_TYPE", "STRING", exportPath));
		}
		
		// The group code is read once and reused for the archive, date-parameter and definition
		// lookups; if the runnable has no row it is null, which matches no group row, so archive
		// becomes false and the date parameter null.
		String reportGroupCode = getReportGroupCode(reportRunnable, conn);
		reportMeta.setReportGroupCode(reportGroupCode);
		reportMeta.setReportRunableName(getReportRunableName(reportRunnable, conn));
		reportMeta.setIsArchive(getIsArchive(reportGroupCode, conn));
		reportMeta.setReportDateParameterName(getReportDateParameterName(reportGroupCode, conn));
		
		// Must run after every parameter has been added, because each definition is created from
		// the meta's current parameter map.
		reportMeta.addReportDefinitionList(getReportDefinitionList(reportMeta,
				reportMeta.getReportGroupCode(), conn));
		
		// Lists the definitions in the final order: each group's own definitions by sort_order,
		// followed by its child groups' definitions.
		if(isDebug){
			Iterator<ReportDefinition> i = reportMeta.getReportDefinitionList().iterator();
			log.debug("Report Definitions sorted:\n");
			while(i.hasNext()){
				log.debug(i.next() + "\n");
			}
		}
		
		return reportMeta;
	}

	/**
	 * Get the report group code from the report runable.
	 * 
	 * @throws ReportException 
	 */
	private String getReportGroupCode(long reportRunnable, Connection conn) throws ReportException {

		String reportGroupCode = null;
		log.debug("About to read report group code");
		String sql = "select rr.rep_group_code from report_runable rr where rr.report_runable_no = ?";

		try (PreparedStatement st = conn.prepareStatement(sql);){
			
			st.setLong(1, reportRunnable);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,Long.toString(reportRunnable)));
			}
			try (ResultSet rs = st.executeQuery();){

				// Only one row is expected, but the loop keeps the last row's value; with no row
				// the result stays null.
				while (rs.next()) {
					reportGroupCode = rs.getString(REPORT_GROUP);
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}
		
		return reportGroupCode;
	}	
	
	/**
	 * Get the report name from the report runable.
	 * 
	 * @throws ReportException 
	 */
	private String getReportRunableName(long reportRunable, Connection conn) throws ReportException {

		String reportRunnableName = null;
		log.debug("About to read report runable name");
		String sql = "select rr.name from report_runable rr where rr.report_runable_no = ?";

		try (PreparedStatement st = conn.prepareStatement(sql)){

			st.setLong(1, reportRunable);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,Long.toString(reportRunable)));
			}
			try (ResultSet rs = st.executeQuery()) {

				while (rs.next()) {
					reportRunnableName = rs.getString(REPORT_RUNNABLE_NAME);
				}
			} 
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}
		
		return reportRunnableName;
	}	

	/**
	 * Get the archive indicator for this report group from the report definition group.
	 * 
	 * @param reportGroupCode
	 * @throws ReportException 
	 */
	private boolean getIsArchive(String reportGroupCode, Connection conn) throws ReportException {

		boolean archive = false;
		log.debug("About to read report group code");
		String sql = "select archive_ind from report_definition_group where rep_group_code = ?";

		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, reportGroupCode);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,reportGroupCode));
			}
			try (ResultSet rs = st.executeQuery()){
	
				while (rs.next()) {
					// Only "Y", in any case, counts as archived; any other value, a null column or
					// a missing group row leaves false.
					archive = "Y".equalsIgnoreCase(rs.getString(ARCHIVE_IND));
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}
		
		return archive;
	}	

	/**
	 * Get the report date parameter name from the report definition group.
	 * 
	 * @param reportGroupCode
	 * @throws ReportException 
	 */
	private String getReportDateParameterName(String reportGroupCode, Connection conn) throws ReportException {

		String reportDateParameter = null;
		log.debug("About to read report date parameter from report definition group");
		String sql = "select rep_date_parameter from report_definition_group where rep_group_code = ?";

		try (PreparedStatement st = conn.prepareStatement(sql)){
			st.setString(1, reportGroupCode);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,reportGroupCode));
			}
			try (ResultSet rs = st.executeQuery()){
				while (rs.next()) {
					reportDateParameter = rs.getString(REPORT_DATE_PARAMETER);
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}
		
		return reportDateParameter;
	}
	
	
	
	/**
	 * Get all parameters of the report runable, with macro parameters taking
	 * their value from the supplied macro parameters.
	 * 
	 * @throws ReportException 
	 */
	private Map<String, ReportParameter> getReportRunableParameters(
			ReportMeta reportMetaData, Connection conn) throws ReportException {

		// Holds only the rows this query adds; the caller merges them into the meta.
		Map<String, ReportParameter> reportRunnableParameters = new HashMap<String, ReportParameter>();

		if (isDebug) {
			log.debug("About to find report runable params");
		}
		// The version string is the daytime of the parameter set, converted with the same
		// ISO-style mask that getFirstReportVersion produces.
		String sql = "select rrp.parameter_name, rrp.parameter_type, rrp.parameter_sub_type, "
				+ "rrp.parameter_value, rrp.sort_order "
				+ " from report_runable_param rrp "
				+ " where rrp.report_runable_no = ? "
				+ "and rrp.daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')";

		try (PreparedStatement st = conn.prepareStatement(sql)){

			st.setLong(1, reportMetaData.getReportRunable());
			st.setString(2, reportMetaData.getReportVersion());

			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,Long.toString(reportMetaData.getReportRunable()), reportMetaData.getReportVersion()));
			}
			try (ResultSet rs =  st.executeQuery()) {
				while (rs.next()) {
					ReportParameter parameter = null;
					String name = rs.getString("parameter_name");
					String type = rs.getString("parameter_type");
					String subType = rs.getString("parameter_sub_type");
					String value = rs.getString("parameter_value");
					double sortOrder = rs.getDouble("sort_order");
	
					Map<String, ReportParameter> macroParams = reportMetaData
							.getMacroParameters();
					// Example: a stored row DATE with value V, while the caller passed a macro
					// DATE with value M, gives a parameter DATE with M and the row's type, sub
					// type and sort order; an empty macro value comes through getValue as null.
					if (macroParams.containsKey(name)) {
						if (isDebug) {
							log.debug("date macro param value: "
									+ macroParams.get(name).toString());
						}
	
						parameter = new ReportParameter(name, type, subType,
								macroParams.get(name).getValue(), sortOrder);
						log.debug("Found and created new macro param: " + parameter);
					} else {
						parameter = new ReportParameter(name, type, subType,
								value, sortOrder);
						log.debug("Found and created new report runable param: "
								+ parameter);
					}
					// A name already present in the meta's parameter map is skipped, so an
					// existing entry is never replaced by a database row.
					if (!reportMetaData.getReportRunableParameterMap()
							.containsKey(name)) {
						reportRunnableParameters.put(name, parameter);
					}
					
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}
		
		return reportRunnableParameters;
	}

	/**
	 * Get all report definitions from a specific report group and all of its
	 * children. Only report definitions related to the correct report version
	 * will be included.
	 * 
	 * @param reportMetaData
	 * @param reportGroupCode
	 * @throws ReportException 
	 */
	private List<ReportDefinition> getReportDefinitionList(
			ReportMeta reportMetaData, String reportGroupCode, Connection conn)  throws ReportException{

		List<ReportDefinition> reportDefinitionList = new ArrayList<ReportDefinition>();
		// Selects only definitions whose daytime equals the requested version, in sort_order.
		String sql = ""
				+ "select d.report_definition_no "
				+ "from report_definition d "
				+ "where d.rep_group_code = ? "
				+ " and d.daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')   "
				+ "order by d.sort_order";

		String reportVersion = reportMetaData.getReportVersion();

		try (PreparedStatement st = conn.prepareStatement(sql)){
			st.setString(1, reportGroupCode);
			st.setString(2, reportVersion);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,reportGroupCode, reportVersion));
			}
			try (ResultSet rs =  st.executeQuery()) {
				
				while (rs.next()) {
					long reportDefinitionNo = rs.getLong("report_definition_no");
					// Each definition is built by the shared ReportDefinitionFactory from its
					// number and the parameter map, so it sees every parameter collected in
					// create.
					reportDefinitionList.add(ReportDefinitionFactory.getInstance()
							.create(reportDefinitionNo,reportMetaData.getReportRunableParameterMap()));
										
				}
			}
		} catch (SQLException | ReportDefinitionException exception) {
			throw new ReportException(exception.getMessage(), exception);
		}

		// Recurses depth-first over child groups: group A with definitions a1, a2 and children B
		// (b1) then C (c1) yields a1, a2, b1, c1.
		Iterator<String> groupIterator = getReportGroupChildren(
				reportGroupCode, conn).iterator();
		while (groupIterator.hasNext()) {
			String childGroupCode = groupIterator.next();
			reportDefinitionList.addAll(getReportDefinitionList(reportMetaData,
					childGroupCode, conn));
		}
	
		return reportDefinitionList;

	}

	/**
	 * Use a report group code to get all report definition group children
	 * 
	 * @param groupCode
	 * @throws ReportException 
	 */
	private List<String> getReportGroupChildren(String groupCode, Connection conn) throws ReportException {

		log.debug("About to read children groups for report group " + groupCode);
		List<String> children = new LinkedList<String>();
		// Children come back in their sort_order, which fixes the order of their definitions in
		// the recursive list.
		String sql = "select g.rep_group_code from report_definition_group g where g.parent_rep_group_code = ? order by g.sort_order";

		try (PreparedStatement st = conn.prepareStatement(sql)){
			st.setString(1, groupCode);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,groupCode));
			}
			try (ResultSet rs = st.executeQuery()) {

				while (rs.next()) {
					children.add(rs.getString("rep_group_code"));
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);

		}

		return children;
	}

	/**
	 * This method returns the first report runable version, which really only
	 * should be called if a version is missing from a external command.
	 * 
	 * @throws ReportException
	 */
	private String getFirstReportVersion(long reportRunnable, Connection conn) throws ReportException {
		
		log.debug("About to read report definition");
		String minDaytime = null;

		// Taking min of the formatted text gives the earliest daytime, because this zero-padded
		// year-first format sorts the same as time; the aggregate always returns one row, whose
		// value is null when the group has no definitions.
		String sql = "select min(to_char(daytime, 'YYYY-MM-DD\"T\"hh24:mi:ss')) as daytime "
			+ "from report_runable rr, report_definition  rd "
			+ "where rr.report_runable_no = ? "
			+ "and rr.rep_group_code = rd.rep_group_code ";
		
		try (PreparedStatement st = conn.prepareStatement(sql)){
			st.setLong(1, reportRunnable);
			if(isDebug){
				log.debug(StringHelper.sqlPrint(sql,Long.toString(reportRunnable)));
			}
			try (ResultSet rs = st.executeQuery()){

				while (rs.next()) {
					minDaytime = rs.getString("daytime");
				}
			}
		} catch (SQLException sqlException) {
			throw new ReportException(sqlException.getMessage(), sqlException);
		}

		return minDaytime;
	}
}
