/*
 * Sends one report chosen by the event document. init stores the event XML, and execute copies
 * each /data/object/property name and datavalue into a map. It requires REPORT_NO, and STATUS
 * equal to GENERATED ignoring case, then builds the report through ReportFactory and passes it to
 * the service from ReportServiceFactory. Missing parameters or a wrong status throw
 * BusinessActionExecuteException, while the caught creation and send failures come back as status
 * 2 with text.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.screens.exception.ReportException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SendReportAction extends AbstractBusinessAction {
	
	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * The debug flag is read once when the object is built, so later log level changes don't
	 * affect this instance.
	 */
	private boolean isDebug = log.isDebugEnabled();
	
	private long reportNo = -1;
	
	Document eventXmlDoc = null;
	/**
	 * The map lives as long as the instance; a name that occurs in several objects keeps the last
	 * value read.
	 */
	private Map parameters = new HashMap();
	private final static String REPORT = "REPORT_NO";
	

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		if(isDebug){
			log.debug("About to execute send report business action");
		}
		
		UserEventResponse response = new UserEventResponse();
		resolveParams();

		String reportNoValue = "";
		
		if(parameters.containsKey(REPORT)){
			reportNoValue = (String)parameters.get(REPORT);
		}
		else{
			response.setStatusCode(2);
			throw new BusinessActionExecuteException("Not able to resolve parameter REPORT_NO");
		}
		
		// REPORT_NO must parse as an int: "42" gives 42, while a non-numeric or too large value
		// throws NumberFormatException, which is not caught here.
		reportNo = Integer.parseInt(reportNoValue);
		
		String status = "";
		
		if(parameters.containsKey("STATUS")){
			status = (String)parameters.get("STATUS");
			// The comparison ignores case, so "generated" also passes.
			if(!"GENERATED".equalsIgnoreCase(status)){
				response.setStatusCode(1);
				throw new BusinessActionExecuteException("Only reports with status = GENERATED can be sent.");
			}
		}else{
			response.setStatusCode(2);
			throw new BusinessActionExecuteException("Not able to resolve parameter STATUS");
		}
		
		try {
			// The report is built and sent on the caller's connection; only the four caught
			// exception types become a status 2 response, and others propagate.
			ReportServiceFactory.create().send(ReportFactory.getInstance().create(reportNo, conn), conn);
		} catch (RemoteException e) {
			response.setStatusCode(2);
			response.setText("Sending of report " + reportNo + " failed:\n" + e.getMessage());
		} catch (CreateException e) {
			response.setStatusCode(2);
			response.setText("Sending of report " + reportNo + " failed:\n" + e.getMessage());
		} catch (NamingException e) {
			response.setStatusCode(2);
			response.setText("Sending of report " + reportNo + " failed:\n" + e.getMessage());
		} catch(ReportException e){
			response.setStatusCode(2);
			response.setText("Sending of report " + reportNo + " failed:\n" + e.getMessage());
		}
		
		return response;
	}

	private void resolveParams() {
		if(isDebug){
			log.debug("About to resolve job parameters...");
		}
		Iterator it = null;
		it = eventXmlDoc.selectNodes("/data/object/property").iterator();

		while (it.hasNext()) {
			Element propertyElement = (Element) it.next();
			String name = propertyElement.attributeValue("name");
			String value = propertyElement.attributeValue("datavalue");
			if(isDebug){
				log.debug("Found parameter: " + name + " with value " + value);
			}
			
			parameters.put(name, value);
		}

	}
	
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		// execute depends on this document, so init must run first; the full XML is formatted only
		// at debug level.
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
