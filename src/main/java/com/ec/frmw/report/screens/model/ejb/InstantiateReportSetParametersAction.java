/*
 * Snapshots a report set's parameters for one version date into REPORT_SET_PARAM_GEN under a newly
 * assigned sequence number, then passes that number on through the user event. Two statements run
 * in order on the caller's connection: a key-assignment query, then an INSERT ... SELECT that
 * copies the matching REPORT_SET_PARAM rows tagged with the new number. The number is published as
 * RetrieveArgs.REPORT_SET_RUNSEQ_NO for whatever reads the same event next.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class InstantiateReportSetParametersAction extends AbstractBusinessAction {
  protected static Logger log = Logger.getLogger(InstantiateReportSetParametersAction.class);
  /**
   * Read once when the class loads, so changing the log level later does not switch the first
   * debug line on or off.
   */
  private static boolean isDebug = log.isDebugEnabled();

  private static final String REPORT_SET = "REPORT_SET";
  private static final String REPORT_SET_VERSION = "REPORT_SET_VERSION";

  public Object execute(Connection conn) throws BusinessActionExecuteException {
    if(isDebug){
      log.debug("About to copy report set parameters to REPORT_SET_PARAM_GEN table");
    }
    
    UserEventResponse response = new UserEventResponse();
    

    PreparedStatement stmt = null;
    ResultSet rset = null;
    String seq_no = "";

    String get_seq_no_sql = "SELECT EcDp_System_Key.assignNextNumber('REPORT_SET_PARAM_GEN') AS SEQ_NO FROM DUAL";

    try {
      // get new seq_no for REPORT_SET_PARAM_GEN
      stmt = conn.prepareStatement(get_seq_no_sql);
      log.debug("Running sql " + get_seq_no_sql);
      rset = stmt.executeQuery();
      // Only the first row is read; if none comes back, seq_no keeps its initial value.
      if (rset.next()) {
        seq_no = rset.getString("SEQ_NO");
      }
      rset.close();
      stmt.close();
      
      //Perform the copy of the parameters in the prameter table identified by the seq_no
      String copy_sql = new StringBuilder()
          .append("INSERT INTO report_set_param_gen (SEQ_NO, REPORT_SET_NO, PARAMETER_NAME, DAYTIME, PARAMETER_VALUE) ")
          .append("SELECT ").append(seq_no).append(" as SEQ_NO, REPORT_SET_NO, PARAMETER_NAME, DAYTIME, PARAMETER_VALUE ")
          .append("FROM report_set_param ")
          .append("WHERE report_set_no = ? ")
          .append("  and daytime =  to_date(?,'YYYY-MM-DD\"T\"hh24:mi:ss')")
          .toString();

      //Get the selected report from the retrived arguments
      String reportSetNo = userEvent.getParameter("RetrieveArgs.report_set."+REPORT_SET); 
      // The version date must be text of the form year-month-day, a literal T, then 24-hour time
      // with seconds, to match the to_date mask in the copy SQL.
      String versionDate = userEvent.getParameter("RetrieveArgs.report_set_parameters.DAYTIME");

      // The sequence number is part of the SQL text itself, so a different statement text is
      // prepared on each run; only the report set number and the date are bound.
      stmt = conn.prepareStatement(copy_sql);
      stmt.setString(1, reportSetNo);
      stmt.setString(2, versionDate);
      log.debug("Running copy sql : " +copy_sql);
      log.debug("param[1] : " +reportSetNo);
      log.debug("param[2] : " +versionDate);
      // Copies every REPORT_SET_PARAM row for that report set at exactly that daytime; if none
      // match, nothing is inserted, no error is raised, and the sequence number is still published
      // below.
      stmt.executeUpdate();
      
      log.debug("Report parameters for REPORT_SET_RUNSEQ_NO : " +seq_no + " is copied to REPORT_SET_PARAM_GEN");
      
      // Reached only on success, because the SQLException handler returns early with status 2 and
      // the error text.
      userEvent.setParameter("RetrieveArgs.REPORT_SET_RUNSEQ_NO", seq_no);
      

    }

    catch (SQLException ex) { response.setText("ERROR - Exception: " + ex.getMessage()); response.setStatusCode(2); cat.error("ERROR: " + ex.getMessage(), ex); return response;  } 
    finally { ConnectionFactory.cleanUp(stmt, rset); }

    // The connection is not passed to cleanUp in finally, since it belongs to the caller; only the
    // statement and result set are released.
    return response;
  }
  
}
