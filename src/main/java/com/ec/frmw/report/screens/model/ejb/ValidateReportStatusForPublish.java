/*
 * Checks that a report may be published: init reads the report status from the event parameter
 * RetrieveArgs.generated_reports.STATUS, and execute returns status 2 with a message unless that
 * status is GENERATED, otherwise status 0.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;

import org.dom4j.Document;

public class ValidateReportStatusForPublish extends AbstractBusinessAction {

	protected Document eventDoc = null;
	protected String stateId;
	protected String reportStatus;
	
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		
		// The match is case-sensitive, and an absent parameter (null) also fails, because
		// "GENERATED".equals(null) is false.
		if(!"GENERATED".equals(reportStatus)){
			response.setStatusCode(2);
			response.setText("Can only publish report with GENERATED status !");
		}else{
			response.setStatusCode(0);
		}

		return response;

	}
	
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);

		eventDoc = userEvent.getDocument();
		reportStatus = userEvent.getParameter("RetrieveArgs.generated_reports.STATUS");
		cat.debug("Paramters map : " + userEvent.getParmeters());
		// Formatting the XML can throw IOException, so it is done only when debug is enabled and
		// is then reported as UnableToMakeBusinessAction.
		if (cat.isDebugEnabled())
			try {
				cat.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}

		stateId = userEvent.getStateID();
		
	}
	
}
