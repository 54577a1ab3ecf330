/*
 * Runs report-set generation for the sequence number carried in the user event and turns the text
 * result into a status-coded response. The work is delegated to
 * ReportSetServiceBean.generateReportSet on the caller's connection. This action only classifies
 * the outcome: 0 for success, 1 when the returned text contains "Failed", and 2 when the bean
 * lookup or the generation throws.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.report.screens.exception.ReportException;

import java.sql.Connection;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class GenerateReportSetAction_V2 extends AbstractBusinessAction{

	private Logger log = Logger.getLogger(this.getClass());
	
	private static final String REPORT_SET_GEN_SEQ_NO = "REPORT_SET_GEN_SEQ_NO";

	@Override
	public Object execute(Connection conn)throws BusinessActionExecuteException {
		

		UserEventResponse response = new UserEventResponse();
		String report_set_gen_seq_no = getUserEvent().getParameter(REPORT_SET_GEN_SEQ_NO);
		
		// This start text, and the raw generation text set just after it, are both replaced before
		// return, so the client sees only one of the fixed summary messages while the details go
		// to the log.
		response.setText("Start generation of report set for sequence number "+report_set_gen_seq_no + ".\n");
		
		try {
			ReportSetServiceBean serviceBean = ReportSetServiceBean.getReportSetServiceBean();
			String generationResponse = serviceBean.generateReportSet(report_set_gen_seq_no,getUserEvent(),conn);
			response.setText(generationResponse);
			// A case-sensitive substring test is the only failure check, so any result text
			// containing "Failed" anywhere counts as an error.
			if (generationResponse.contains("Failed")) {
				response.setStatusCode(1);
				response.setText("Generation of report set finished with errors."); 
				log.error(generationResponse);
			}else {
				response.setStatusCode(0);
				response.setText("Report set was generated successfully."); 
				log.info(generationResponse);
			}
			
		} catch (NamingException | ReportException e) {
			String msg = "Was not able to generate reports for the report set. " +e.getMessage();
			response.setStatusCode(2);
			log.error(msg);
			response.setText(msg);
		} 
		return response;
	}

	
}
