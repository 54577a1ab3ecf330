/*
 * Assigns a fresh MESSAGE_DISTRIBUTION key to each new message distribution row in the user event
 * and gives those rows a default description. It edits the event's XML document in place. For
 * every MESSAGE_DISTRIBUTION_NO property with status "create", it calls
 * ecdp_system_key.assignNextNumber and writes the result into datavalue. It then fills any empty
 * DESCRIPTION values of created rows. Nothing is inserted here; MessageDistrParamAdder reads the
 * numbers back from the same properties.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class MessageDistributionNoAdder extends AbstractBusinessAction {

  public Object execute(Connection transConn) throws BusinessActionExecuteException 
  {
		UserEventResponse response = new UserEventResponse();
		XMLResolveArgs xmlResolve = new XMLResolveArgs();
		
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		
	    String propertyName = "MESSAGE_DISTRIBUTION_NO";
	    Element property;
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
			
			String tableName= "MESSAGE_DISTRIBUTION";
			// One callable statement is prepared once and executed once per created row, so three
			// created rows mean three calls of the key function.
			stmt = conn.prepareCall("{?=call ecdp_system_key.assignNextNumber('"+tableName+"')}");
			stmt.registerOutParameter(1, java.sql.Types.VARCHAR);

			doc = this.userEvent.getDocument();
			nodes = doc.selectNodes("/data/object/property[@name='" + propertyName + "']");
			i = nodes.iterator();
			while (i.hasNext()) 
			{
				property = (Element)i.next();
				propertyStatus = property.attributeValue("status");
				if ("create".equals(propertyStatus))
				{
					stmt.execute();
					// addAttribute replaces an existing datavalue, so any number already present
					// on a new row is overwritten with the assigned key.
					property.addAttribute("datavalue", stmt.getString(1));
				}

			}
			
			
			// Default an empty DESCRIPTION of new rows to one naming the report

			String descriptionProperty = "DESCRIPTION";
			String reportName;
			String dataValue;
    	    reportName = this.userEvent.getParameter("RetrieveArgs.generated_reports.REPORT_RUNABLE_NAME");
    	    
			nodes = doc.selectNodes("/data/object/property[@name='" + descriptionProperty + "']");
			i = nodes.iterator();
			while (i.hasNext()) 
			{
				property = (Element)i.next();
				propertyStatus = property.attributeValue("status");
				if ("create".equals(propertyStatus))
				{
					dataValue = property.attributeValue("datavalue");
					// Only an empty string triggers the default; a missing datavalue attribute
					// gives null and is left unchanged. For a report named Sales, the value
					// becomes "Distribution list for Sales".
					if ("".equals(dataValue)) {
						property.addAttribute("datavalue", "Distribution list for " + reportName);
					}
				}

			}
			
		} 
	    catch (SQLException e) 
	    {
			log.error("Got an exception: " + e.getMessage(),e);
			String msg = e.getMessage();
			msg = msg.replace('\n',' ');
			msg = msg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(msg);
			

		} 
		catch (Exception e) 
		{			
			log.error("Got an exception: " + e.getMessage(),e);
			throw new BusinessActionExecuteException(e.getMessage());
		} finally 
		{ 
			// The pooled connection is closed only when transConn is null; otherwise only the
			// statement and result set are passed to cleanUp.
			if (transConn == null) 
			{
				ConnectionFactory.cleanUp(conn, stmt, rs); 
			} 
			else 
			{
				ConnectionFactory.cleanUp(stmt, rs); 
			}
		}
	    return response;
  }
  
}
