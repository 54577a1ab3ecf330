/*
 * Checks a report set's date parameter against the report version chosen on screen, and reports
 * the result through a UserEventResponse status code and text. execute reads the report set number
 * and version daytime from the user event. It then loads the date parameter that the set's report
 * groups name as their report date, and requires its value to be no earlier than the version
 * daytime. getVersionEndDate then finds the next version daytime that holds a value for that
 * parameter, and the value must not fall after it. Status 0 means the value is in range; status 2
 * carries the error message.
 */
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

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class CheckReportSetDateParameterAction extends AbstractBusinessAction {
    protected Logger log = Logger.getLogger(this.getClass());
    private boolean isDebug = log.isDebugEnabled();
    Document eventXmlDoc = null;
	/**
	 * Holds the last result of getVersionEndDate; each call overwrites it, with null when no later
	 * version exists.
	 */
	private java.util.Date versionEndDate;

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        if (isDebug) log.debug("About to execute CheckReportSetDateParameterAction");
        UserEventResponse response = new UserEventResponse();
        PreparedStatement stmt = null;
        ResultSet rset = null;
		String rep_set_no = "";
		String parameterValue = "";
		String versionDate = "";
        String reportDateParameter = "";
        java.util.Date newVersionEndDate = null;
        java.util.Date newParamValue = null;

		//Get parameters and values from screen
		rep_set_no = userEvent.getParameter( "RetrieveArgs.report_set.REPORT_SET");
		versionDate = userEvent.getParameter( "RetrieveArgs.report_set_parameters.DAYTIME");
		
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat dateErrFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The response starts as a success and only the range checks or an exception below change
		// it, so a report set with no matching date parameter passes.
		response.setStatusCode(0);
		response.setText("Parameter has correct values"); 

		if (isDebug) log.debug("rep_set_no" + rep_set_no);
		if (isDebug) log.debug("rep_set_no" + versionDate);

		// Finds the set's date-type parameter whose name is the report date parameter of a report
		// group reached through the set's runables, taken at exactly the version daytime and with
		// a non-null value.
		String sqlCheck_1 = " SELECT DISTINCT "  +
                            " e.rep_date_parameter," +
                            " b.parameter_name," +
                            " b.parameter_value " +
                            " FROM " +
                            " report_set_param  b," +
                            " report_set_list c ," + 
                            " report_runable d," +
                            " report_definition_group e " +
                            " WHERE " +
                            " b.report_set_no = ? " +
                            " AND   b.report_set_no = c.report_set_no " +
                            " AND   c.report_runable_no = d.report_runable_no " +
                            " AND   d.rep_group_code = e.rep_group_code " +
                            " AND   e.rep_date_parameter = b.parameter_name" +
                            " AND   b.parameter_sub_type like '%DATE%' " +
                            " AND   b.daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')  "+
                            " AND   b.parameter_value IS NOT NULL";

        try {
            // Validate whether the parameter value lies between the version date and the end of the version's validity.
            stmt = conn.prepareStatement(sqlCheck_1);
            stmt.setString( 1, rep_set_no);
            stmt.setString( 2, versionDate);
            rset = stmt.executeQuery();

            // Only the first row is checked, even if the query returns several.
            if (rset.next()) {
                reportDateParameter = rset.getString("rep_date_parameter");
                parameterValue = rset.getString("parameter_value");
                String parameterName = rset.getString("parameter_name");
                // A value that does not fit the pattern throws ParseException, which the handler
                // below turns into a status 2 response.
                newParamValue = dateFormat.parse(parameterValue);
                java.util.Date newVersionDate = dateFormat.parse(versionDate);

                if (isDebug) log.debug("There's a record");
               // before is strict, so a value equal to the version daytime passes; for version
               // daytime V, a value one day before V fails and the message asks for V's date or
               // later.
               if (newParamValue.before(newVersionDate)) {
                   response.setStatusCode(2);
                   response.setText("\n The selected value for the parameter " + reportDateParameter + " is not valid for this report.\n\n With the current navigator date, the value for this parameter must be " + dateErrFormat.format(newVersionDate) + " or later.");
               }
               // The end date check runs even when the first check failed; if both fail, this
               // second message replaces the first.
               newVersionEndDate = getVersionEndDate(conn,rep_set_no,versionDate,parameterName);
                if (isDebug) log.debug("newVersionEndDate" + newVersionEndDate);
                // A null end date means no later version holds the parameter, so there is no upper
                // bound; with a later version E, a value equal to E passes and one a second after
                // E fails.
                if ( newVersionEndDate != null && newVersionEndDate.before(newParamValue) ) {
                    response.setStatusCode(2);
                    response.setText("\n The selected value for the parameter " + reportDateParameter +  
                                     " is not valid for the currently selected version.\n\n With the current navigator date, the value for this parameter must be between " + dateErrFormat.format(newVersionDate) + " and " + dateErrFormat.format(newVersionEndDate) + ". \n\n To generate a report for the current value of " + dateErrFormat.format(newVersionDate) + ",please select that date in the navigator.");
                }
            }

    
        } catch (SQLException x) {
            // Query errors end the action with status 2 and the exception text instead of
            // propagating.
            response.setText("ERROR - Exception: " + x.getMessage());
            response.setStatusCode(2);
            cat.error("ERROR: " + x.getMessage(), x);
            return response;
        } catch (ParseException e) {
            response.setText("ERROR - Parsing Exception: " + e.getMessage());
            response.setStatusCode(2);
            cat.error("ERROR: " + e.getMessage(), e);
            return response;
        } finally {
            // Hands the statement and result set to ConnectionFactory.cleanUp on every exit,
            // including the early returns in the catch blocks above.
            ConnectionFactory.cleanUp(stmt, rset);
        }

        return response;
    }

	//Returns the earliest later version daytime that has a value for the parameter
    private java.util.Date getVersionEndDate(Connection conn, String reportSetNo,String versionDate,String parameterName)
            throws BusinessActionExecuteException, SQLException {

        // Binds are report set number, parameter name, then version daytime; the strict > leaves
        // out the current version, so the result is the daytime of the next version that holds a
        // value.
        String sql = 
                    "SELECT " +
                    " min(daytime) mindaytime " +
                    "FROM  report_set_param b " +
                    " WHERE  b.report_set_no = ? " +
                    " AND  b.parameter_name  = ? " +
                    " AND b.daytime > to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss') " +
                    " AND b.parameter_value is not null";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setString(1, reportSetNo);
            st.setString(2, parameterName);
            st.setString(3, versionDate);

            if (isDebug) log.debug(StringHelper.sqlPrint(sql,reportSetNo,versionDate,parameterName)); 
            rs = st.executeQuery();
            // min() yields exactly one row, with a null value when no later version exists.
            // getTimestamp keeps the time of day of the end date.
            while(rs.next()){
                 versionEndDate = rs.getTimestamp("mindaytime");            
             }
        } catch (SQLException e) {
            // The exception is logged at debug level and rethrown, so execute's SQLException
            // handler builds the status 2 response.
            log.debug("Got an exception: " + e.getMessage(), e);
            throw e;
        } finally {
            ConnectionFactory.cleanUp(st, rs);
        }
        return versionEndDate;
    }

    /**
     * A document that cannot be formatted fails init only when debug logging is on, since the XML
     * is formatted only for the log.
     */
    public void init(UserEvent userEvent)throws UnableToMakeBusinessAction{
        super.init(userEvent);
        
        eventXmlDoc = userEvent.getDocument();
        
        if (log.isDebugEnabled()) {
            try {
                log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventXmlDoc));
            } catch (IOException e) {
                throw new UnableToMakeBusinessAction("Error parsing document");
            }
        }                
    }    
}
