/*
 * Checks that every object-type parameter of a runnable report that has access checking turned on
 * holds the id of an existing object. execute reads the runnable number from the user event and
 * runs a MINUS query that keeps the flagged rows with no matching object. If any row comes back,
 * the response gets status 2 and a translated message naming that parameter. A database error also
 * yields status 2, with the exception text.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Checks the acces to the report parameters of type object
 * by the user who is running the report. 
 * 
 */
public class CheckReportParameterAccessAction extends
                                             AbstractBusinessAction {

  // define logger
  protected static Logger log     = Logger.getLogger( CheckReportParameterAccessAction.class );
  /**
   * Read once when the class loads, so a later change of log level does not switch the debug lines
   * on or off.
   */
  private static boolean  isDebug = log.isDebugEnabled();


  public Object execute( Connection conn ) throws BusinessActionExecuteException {
    if ( isDebug ) {
      log.debug( "About to verify Access Check for parameters." );
    }
    
    // Instantiate the response object
    UserEventResponse response = new UserEventResponse();
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String repRunableNo = "";

    // The MINUS returns the access-checked object parameter rows (name and version) whose value
    // matches no object_id in objects.
    String sqlCheck_1 = " select rp.parameter_name, rp.daytime " +
                        "  from report_runable_param rp " +
                        " where rp.access_check_ind = 'Y' " +
                        " and   rp.parameter_value is not null " +
                        " and   rp.parameter_type = 'EC_OBJECT_TYPE' " +
                        " and   rp.report_runable_no = ? " +
                        " minus " +
                        " select p.parameter_name, p.daytime " +
                        " from objects o, report_runable_param p " +
                        " where o.object_id = p.parameter_value " +
                        " and   p.access_check_ind = 'Y' " +
                        " and   p.parameter_type = 'EC_OBJECT_TYPE' " +
                        " and   p.report_runable_no = ? ";

    try {

      repRunableNo = userEvent.getParameter( "RetrieveArgs.runable_reports.REPORT_RUNABLE_NO" );

      if ( isDebug ) {
        log.debug( "Report Runable No: " + repRunableNo );
      }
      // instantiate statement
      stmt = conn.prepareStatement( sqlCheck_1 );
      // The same runnable number is bound to both halves of the MINUS, so only rows of one report
      // are compared.
      stmt.setString( 1, repRunableNo );
      stmt.setString( 2, repRunableNo );

      rset = stmt.executeQuery();
      // Only the first leftover row is reported; if parameters A and B both fail, the message
      // names whichever row the query returns first.
      if ( rset.next() ) {
        String parameterName = rset.getString( "PARAMETER_NAME" );
        String[] params = { parameterName };
        TextResourceHelper helper = new TextResourceHelper();
        // params supplies the parameter name for the $1$ placeholder in the message.
        String errorMsg = helper.doTranslation( "No access to parameter $1$.\nReason:\nAccess Check is turned on for this parameter in the report template.", params );
        response.setStatusCode( 2 ); // set error status code
        response.setText( errorMsg );
      }
    } catch ( SQLException x ) {
      response.setText( "ERROR - Exception: " + x.getMessage() );
      response.setStatusCode( 2 ); // set error status code
      cat.error( "ERROR: " + x.getMessage(), x );
      // The finally block still runs after this return, so the statement and result set are closed
      // on failure too.
      return response;
    } finally {
      //Close the statement and resultset.
      ConnectionFactory.cleanUp( stmt, rset );
    }
    // When the query returns no rows, the response goes back without a status or text set here.
    return response;

  }
}
