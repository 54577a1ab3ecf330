package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 0. Checks that the value of the report parameter of type 'date' is valid.</br>
 * 1. The value is invalid if it is before the current version date of the
 * selected report.</br>
 * 2. The value is invalid if it is after the end of validity of the selected
 * report for the current version date.
 */
public class CheckReportDateParameterAction extends AbstractBusinessAction {
	// define logger
	protected static Logger log = Logger.getLogger(CheckReportDateParameterAction.class);
	/**
	 * Read once when the class loads; later log level changes do not turn on debug output here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	// UserEvent Xml Document
	Document eventXmlDoc = null;
	/**
	 * Filled by resolveParams from the event document; getDateParameter also writes parameter_name
	 * and parameter_value into it.
	 */
	private Map<String, String> parameters = new HashMap<>();
	/**
	 * An instance field, so a value from an earlier getVersionEndDate call stays when a later
	 * query returns nothing.
	 */
	private Date versionEndDate;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		if (isDebug) {
			log.debug("About to execute send report business action");
		}

		// instantiate user event response object
		UserEventResponse response = new UserEventResponse();
		PreparedStatement stmt = null;
		ResultSet rset = null;

		String repGroupCode = "";
		String versionDate = "";
		String repRunableNo = "";
		String paramName = "";
		String paramValue = "";
		Date newVersionEndDate = null;
		Date newParamValue = null;

		// Get Report Group Code
		repGroupCode = userEvent.getParameter("RetrieveArgs.rep_admin_nav_nav.REP_GROUP_CODE");

		// Date format to match the date in DB.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat dateErrFormat = new SimpleDateFormat("yyyy-MM-dd");

		// instantiate user event response object
		response.setStatusCode(0); // this is a successfull code
		// The response starts as success, and only the checks below turn it into status 2.
		response.setText("Parameter has correct values"); // set text message in the response

		// Needs eventXmlDoc from init; calling execute without init fails with a
		// NullPointerException.
		resolveParams();

		// select all date parameters and check if they correspond to the
		// current version date
		// e.g. the value of a parameter must be after or equal the version date.

		String sqlCheck_1 = " SELECT  DISTINCT  b.parameter_name, b.parameter_value " +
							"   FROM  report_definition_group a, report_runable_param b, report_runable  c " +
							"  WHERE  b.report_runable_no = ? " +
							"   AND b.report_runable_no  =  c.report_runable_no " +
							"  AND  c.rep_group_code = ? " +
							"  AND  a.rep_group_code = c.rep_group_code " +
							"  AND  a.rep_date_parameter = b.parameter_name " +
							"  AND  b.parameter_sub_type like '%DATE%' " +
							"  AND  b.daytime  =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') " +
							"  AND  b.parameter_value IS NOT NULL";
		
		try {

			if (parameters.containsKey("REPORT_RUNABLE_NO")) {
				repRunableNo = parameters.get("REPORT_RUNABLE_NO");
			} else {
				repRunableNo = userEvent.getParameter("RetrieveArgs.runable_reports.REPORT_RUNABLE_NO");  											
			}

			// A DAYTIME taken from the event is used as the version date as given; it must already
			// be in yyyy-MM-ddTHH:mm:ss form.
			if (parameters.containsKey("DAYTIME")) {							
				versionDate = parameters.get("DAYTIME");
			} else {				
				String navDate = userEvent.getParameter("RetrieveArgs.nav.DATE");
				// May return null when there is no version at or before the navigator date, and
				// the parse below then throws.
				versionDate = getReportVersion(repGroupCode, navDate, conn);
			}

			if (isDebug) {
				log.debug("Report Runable No: " + repRunableNo);
				log.debug("Report Version Date: " + versionDate);
			}

			// instantiate statement
			stmt = conn.prepareStatement(sqlCheck_1);
			stmt.setString(1, repRunableNo);
			stmt.setString(2, repGroupCode);
			stmt.setString(3, versionDate);

			rset = stmt.executeQuery();			
			
			/* Retrieve all the value of all the date type parameters,
			 * if a parameter name and value are found in the report_runable_param table,
			 * produce an error if the parameter's value isn't between the parameter's validation period 
			 */
			if (rset.next()) {
				paramName = rset.getString("parameter_name");
				paramValue = rset.getString("parameter_value");
			} else {
				//Check if a sub type = '%date%' parameter exists.
				getDateParameter(conn, repGroupCode, versionDate); 					
				paramName = parameters.get("parameter_name");
				paramValue = parameters.get("parameter_value");
			}

			if (paramValue != null) {
				// Both values must match the yyyy-MM-dd'T'HH:mm:ss pattern; any other form ends up
				// in the ParseException branch.
				newParamValue = dateFormat.parse(paramValue);
				Date newVersionDate = dateFormat.parse(versionDate);

				// A value equal to the version date passes; only strictly earlier dates fail.
				if (newParamValue.before(newVersionDate)) {
					response.setStatusCode(2); // set error status code
					response.setText("\n" + " The selected value for the parameter " + paramName
							+ " is not valid for this report.\n\n"
							+ " With the current navigator date, the value for this parameter must be "
							+ dateErrFormat.format(newVersionDate) + " or later.");
				}

				if (isDebug) {
					log.debug("rep group code" + repGroupCode + "rep_runable_no" + repRunableNo + "versionDate" + versionDate);
				}				
				
				// A non-null end date means a later version of this parameter exists, which caps
				// the allowed range.
				newVersionEndDate = getVersionEndDate(conn, repGroupCode, repRunableNo, versionDate, paramName);

				if (isDebug) {
					log.debug("newVersionEndDate" + newVersionEndDate);
				}				
				
				// the parameter value must not be later than the end of the current version
				if (newVersionEndDate != null && newVersionEndDate.before(newParamValue)) {
					response.setStatusCode(2); // set error status code
					response.setText("\n" + " The selected value for the parameter " + paramName + " is not valid for the currently selected version."
										  + "\n\n"
										  + " With the current navigator date, the value for this parameter must be between " + dateErrFormat.format(newVersionDate) + " and " + dateErrFormat.format(newVersionEndDate) + ". "
							              + "\n\n"
										  + " To generate a report for the current value of " + dateErrFormat.format(newVersionDate) + ",please select that date in the navigator.");
				}
			}

		} catch (SQLException x) {
			response.setText("ERROR - Exception: " + x.getMessage());
			response.setStatusCode(2); // set error status code
			// Logs through the inherited cat logger, not the static log of this class.
			cat.error("ERROR: " + x.getMessage(), x);
			return response;
			
		}  catch (ParseException e) { 
			response.setText("ERROR - Parsing Exception: " + e.getMessage());
			response.setStatusCode(2); // set error status code
			cat.error("ERROR: " + e.getMessage(), e);
			return response;
		} finally{
			//Close the statement and resultset.
			ConnectionFactory.cleanUp(stmt, rset);	
		
		}
		return response;
	}
	
	/**
	 * The getReportVersion method using SQL, gets the 
	 * version associated to the selected date to be
	 * used in the report parameter's validation.
	 * 
	 */	
	public static String getReportVersion( String repGroupCode, String navDate, Connection conn ) {
		// Null is returned when no version exists or the query fails, since SQL errors are only
		// logged.
		String reportVersion = null;
		
		String sql = " SELECT to_char(daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') daytime" +
					 " FROM report_def_grp_version rd " +
					 " WHERE rd.rep_group_code = ? " +
					 "  AND rd.daytime = " +
					 "  (SELECT MAX(daytime) FROM report_def_grp_version " + 
					 "  WHERE rep_group_code = ? AND daytime <= to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss'))";

		try ( PreparedStatement stmt = conn.prepareStatement( sql ) ){			
			stmt.setString( 1, repGroupCode );
			stmt.setString( 2, repGroupCode );
			stmt.setString( 3, navDate );		
			
			try ( ResultSet rset = stmt.executeQuery() ) {
			
				 if ( rset.next() ) {
					 reportVersion = rset.getString("daytime");
	
					 if(isDebug) {
					 	log.debug( "Report Version : " + reportVersion );
					 }
				 }
			}
			
		} catch ( SQLException e ) {
			log.error( "Got an exception : " + e.getMessage(), e );		
		}
		return reportVersion;
	}
	
	/* 
	 * Get the latest value for a date type parameter based on the selected report group and version date
	 */
	private void getDateParameter(Connection conn, String repGroupCode, String versionDate) throws SQLException {
		//Get the latest parameter based on the report selected, parameter sub type, parameter value and version date.
		String sqlCheck_2 = " SELECT DISTINCT rdp.parameter_name, rdp.parameter_value" +
							"  FROM report_definition_param rdp, report_definition rd " +
							"  WHERE rd.report_definition_no = rdp.report_definition_no " +
							"  AND rd.rep_group_code = ?" +
							"  AND rdp.parameter_sub_type like '%DATE%'" +
							"  AND rdp.parameter_value IS NOT NULL" +
							"  AND rdp.daytime = " +
							"  (SELECT MAX(daytime) FROM report_definition_param " +
							"  WHERE rep_group_code = ? AND daytime <= to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss'))";			
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try  {
			stmt = conn.prepareStatement( sqlCheck_2 );
			stmt.setString(1, repGroupCode);
			stmt.setString(2, repGroupCode);
			stmt.setString(3, versionDate);
			rset = stmt.executeQuery();

			// When no row matches, the map entries are left as they were and not cleared.
			if ( rset.next() ) {				
				String paramName = rset.getString( "parameter_name" );
				String paramValue = rset.getString( "parameter_value" );
				parameters.put("parameter_name", paramName);
				parameters.put("parameter_value", paramValue);
			}
			
		} catch ( SQLException e ) {
			// Errors fail the check; execute logs them and reports status 2.
			log.debug( "Got an exception: " + e.getMessage(), e );
			throw e;
		} finally {
			ConnectionFactory.cleanUp(stmt, rset);
		}	
	}
	
	/* See when the given date parameter ends
	 * i.e.: gets the earliest daytime after the given version date at which
	 * the parameter has a value.
	 */ 
	private Date getVersionEndDate(Connection conn, String groupCode, String runableNo, String versionDate, String parameterName) throws BusinessActionExecuteException, SQLException{			
		 String sql = 	"SELECT min(daytime) mindaytime FROM report_runable_param b " + 
						" WHERE b.report_runable_no = ?" +
						" AND  b.parameter_name  = ?" + 
						" AND b.daytime > to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')" + 
						" AND b.parameter_value is not null";
		 
		 PreparedStatement st = null;
		 ResultSet rs = null;
		 
		 try  {
		 	st = conn.prepareStatement( sql );		 	
		 	st.setString( 1, runableNo );
		 	st.setString( 2, parameterName );
		 	st.setString( 3, versionDate );
		 	
		 	if (isDebug){
		 		log.debug(StringHelper.sqlPrint(sql, groupCode, runableNo, versionDate));
		 	}
		 	
		 	rs = st.executeQuery();
		 	
		 	// MIN always returns a single row, which holds a null date when nothing matches.
		 	while ( rs.next() ) {
				// getTimestamp keeps the time of day of the end date.
				versionEndDate = rs.getTimestamp("mindaytime");				

			}
		 }catch ( SQLException e ) {
			log.debug( "Got an exception: " + e.getMessage(), e );
			throw e;
		 }finally {
			ConnectionFactory.cleanUp( st,rs );			
		 }	

		 return versionEndDate;
	}

	/**
	 * Collects the properties of the user event document into the parameter map.
	 */
	private void resolveParams() {
		if (isDebug) {
			log.debug("About to resolve parameters...");
		}
		// get the list of property elements
		Iterator it = null;
		it = eventXmlDoc.selectNodes("/data/object/property").iterator();
		String name;
		String value;
		while (it.hasNext()) {
			Element propertyElement = (Element) it.next();
			name = propertyElement.attributeValue("name");
			value = propertyElement.attributeValue("datavalue");
			if (isDebug) {
				log.debug("Found parameter: " + name + " with value " + value);
			}
			// A property that appears twice keeps its last value, and a missing datavalue is
			// stored as null.
			parameters.put(name, value);
		}
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		// Get UserEvent XML doc
		eventXmlDoc = userEvent.getDocument();

		// The document is serialised only for debug output, so a serialisation failure aborts init
		// only when debug is on.
		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventXmlDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

	}

}
