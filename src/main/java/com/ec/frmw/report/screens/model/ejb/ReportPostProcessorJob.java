/*
 * Business action that finds report rows whose status column equals NEW and runs post processing
 * on each one. execute walks the result set, builds a report for each REPORT_NO through
 * ReportFactory, and hands it, with the same connection, to one shared ReportPostProcessor. init
 * runs before execute; it keeps the event document for events that are not SchedulerUserEvent and
 * logs that document at debug level.
 */
package com.ec.frmw.report.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.screens.exception.ReportException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * 
 * ReportPostProcessorJob
 * 
 * Business action that runs the post processing of every report in status NEW.
 * 
 */
public class ReportPostProcessorJob extends AbstractBusinessAction {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * Read once when the action is constructed, so a later change of log level does not change
	 * what init does.
	 */
	private boolean isDebug = log.isDebugEnabled();
	
	Document eventXmlDoc = null;

	public Object execute(Connection conn)
			throws com.ec.eccore.controller.ejb.BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		long reportNo = -1;
		ReportPostProcessor reportPostProcessor = new ReportPostProcessor();

		String sql = "select report_no, format_code from report where status = ?";
		log.debug("About to run post processing");
		try {
			
			// try-with-resources closes the statement and result set before any exception is
			// wrapped; the connection passed in is left open for the caller.
			try (PreparedStatement st = conn.prepareStatement(sql);) {
				st.setString(1, "NEW");
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						reportNo = rs.getLong("REPORT_NO");
						// Rows are processed one at a time, so the first SQLException or
						// ReportException ends the loop and the remaining NEW rows are not
						// processed in this call.
						reportPostProcessor.execute(ReportFactory.getInstance().create(reportNo, conn), conn);
					}
				}
			}
		} catch (SQLException | ReportException ex) {
			throw new BusinessActionExecuteException(ex.getMessage(), ex);
		}
		// The response goes back empty; nothing from the processed reports is put into it.
		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		// webEvents Business action will be invoked from web and so user event
		// object will be different from the scheduler user event
		// Parse only for the non SchedulerUserEvent
		if (!(userEvent instanceof SchedulerUserEvent)) {
			eventXmlDoc = userEvent.getDocument();
			if (isDebug) {
				try {
					log.debug("UserEvent xml = "
							+ XMLFormatHelper.toXml(eventXmlDoc));
				} catch (IOException e) {
					throw new UnableToMakeBusinessAction(
							"Error parsing document");
				}
			}
		}
	}
}
