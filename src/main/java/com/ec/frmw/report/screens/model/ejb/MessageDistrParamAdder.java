/*
 * After new message distribution rows are created, adds two fixed parameters to each one: 'Report
 * Name' and 'Accept Status', with values taken from the retrieve arguments of the user event. New
 * distributions are found as MESSAGE_DISTRIBUTION_NO properties with status "create" in the
 * event's XML document. Each one goes through two guarded INSERT ... SELECT statements that run
 * one after the other. Because of the guard, a parameter already present for a distribution is
 * left alone, so a rerun adds nothing.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class MessageDistrParamAdder extends AbstractBusinessAction {

  public Object execute(Connection transConn) throws BusinessActionExecuteException 
  {
		UserEventResponse response = new UserEventResponse();
		
		// Uses the caller's transaction connection when it is open; otherwise it takes a pooled
		// one from ConnectionFactory, which finally closes because it differs from transConn.
		Connection conn = null;
		PreparedStatement stmt = null;
		
	    String propertyName = "MESSAGE_DISTRIBUTION_NO";
	    Element property;
	    
	    String messageDistrNo;
	    // Read once and reused for every new distribution, so all of them get the same report name
	    // and accept status.
	    String reportName = this.userEvent.getParameter("RetrieveArgs.generated_reports.REPORT_RUNABLE_NAME");
	    String acceptStatus = this.userEvent.getParameter("RetrieveArgs.accept_status.CODE");
	    Document doc;
	    List nodes;
	    Iterator i;
	    	    
		String propertyStatus;
	    
	    try 
		{
			// get the db-connection
			if (transConn != null && !transConn.isClosed())
			{ 
				conn = transConn; 
			} else 
			{
				conn = ConnectionFactory.getConnection(); 
			}
			
			// The SELECT yields a row only when the number exists in MESSAGE_DISTRIBUTION and has
			// no 'Report Name' parameter yet; otherwise the insert affects no rows and raises
			// nothing.
			stmt = conn.prepareStatement("INSERT INTO MESSAGE_DISTR_PARAM("
										+ "MESSAGE_DISTRIBUTION_NO,"
								   		+ "PARAMETER_NAME,"
								   		+ "PARAMETER_TYPE,"
								   		+ "PARAMETER_SUB_TYPE,"
								   		+ "PARAMETER_VALUE)"
								   		+ " select d.message_distribution_no,'Report Name','BASIC_TYPE','STRING',?"
								   		+ " from message_distribution d"
								   		+ " where not exists ("
								   		+ "       select 1 from message_distr_param p"
								   		+ "       where p.message_distribution_no = d.message_distribution_no"
								   		+ "       and p.parameter_name = 'Report Name'"
								   		+ " ) and"
								   		+ "   d.message_distribution_no = ?"		   		
										);
			
			doc = this.userEvent.getDocument();
			// Matches each MESSAGE_DISTRIBUTION_NO property element under any /data/object element
			// of the event document.
			nodes = doc.selectNodes("/data/object/property[@name='" + propertyName + "']");
			i = nodes.iterator();
			while (i.hasNext()) 
			{
				property = (Element)i.next();
				propertyStatus = property.attributeValue("status");
				// Only rows being created are handled; properties with another status, or with no
				// status attribute, are skipped.
				if ("create".equals(propertyStatus))
				{
					// The number is read from the datavalue attribute, which
					// MessageDistributionNoAdder fills in on create properties, so that action
					// must have run earlier on the same document for the number to be present.
					messageDistrNo = property.attributeValue("datavalue");
					
					stmt.setString(1,reportName);
					stmt.setString(2,messageDistrNo);
					stmt.execute();
				}

			}
			stmt.close();
			
			// The connection is chosen a second time before the second statement; a pooled
			// connection taken above is kept, as only one is cleaned up below.
			if (transConn != null && !transConn.isClosed())
			{ 
				conn = transConn; 
			} else if (conn.isClosed())
			{
				conn = ConnectionFactory.getConnection(); 
			}
			
			stmt = conn.prepareStatement("INSERT INTO MESSAGE_DISTR_PARAM("
										+ "MESSAGE_DISTRIBUTION_NO,"
								   		+ "PARAMETER_NAME,"
								   		+ "PARAMETER_TYPE,"
								   		+ "PARAMETER_SUB_TYPE,"
								   		+ "PARAMETER_VALUE)"
								   		+ " select d.message_distribution_no,'Accept Status','BASIC_TYPE','STRING',?"
								   		+ " from message_distribution d"
								   		+ " where not exists ("
								   		+ "       select 1 from message_distr_param p"
								   		+ "       where p.message_distribution_no = d.message_distribution_no"
								   		+ "       and p.parameter_name = 'Accept Status'"
								   		+ " ) and"
								   		+ "   d.message_distribution_no = ?"		   		
										);

			// The unchanged document is queried again, so this second pass visits the same
			// distributions in the same order.
			nodes = doc.selectNodes("/data/object/property[@name='" + propertyName + "']");
			i = nodes.iterator();
			while (i.hasNext()) 
			{
				property = (Element)i.next();
				propertyStatus = property.attributeValue("status");
				if ("create".equals(propertyStatus))
				{
					messageDistrNo = property.attributeValue("datavalue");
					
					stmt.setString(1,acceptStatus);
					stmt.setString(2,messageDistrNo);
					stmt.execute();
				}

			}
			stmt.close();
		} 
	    catch (SQLException e) 
	    {
			log.error("Got an exception: " + e.getMessage(),e);
			String msg = e.getMessage();
			// Line breaks are blanked so the database error fits on one line of response text; SQL
			// errors end as status 2 instead of an exception.
			msg = msg.replace('\n',' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
			

		} 
		catch (Exception e) 
		{			
			log.error("Got an exception: " + e.getMessage(),e);
			// Any other failure is rethrown carrying only the message; the stack trace is logged
			// just above.
			throw new BusinessActionExecuteException(e.getMessage());
		} finally 
		{ 
			// Closes the connection only when it came from the pool; the caller's connection stays
			// open and only the statement is released.
			if (conn != transConn) 
			{
				ConnectionFactory.cleanUp(conn, stmt, null); 
			} 
			else 
			{
				ConnectionFactory.cleanUp(stmt, null); 
			}
		}
	    return response;
  }
  
}
