/*
 * Simulates external report generation: each execute call locks the pending report_item rows that
 * have an external command, takes the first by report number and order, and fills its content blob
 * from a local file named by the request's url parameter instead of running the command. The row's
 * status becomes GENERATED when the copy completes, and ERROR when the parameter is missing, the
 * URL is rejected or the read fails. The update is written back through the same updatable result
 * set.
 */
package com.ec.frmw.report.screens.test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

public class ExternalReportingSimulatorAction extends AbstractBusinessAction {
	
	private static final Logger log = Logger.getLogger(ExternalReportingSimulatorAction.class);
	
	/**
	 * FOR UPDATE locks the selected rows so the blob and status can be changed through the result
	 * set; the ordering decides which single item execute picks.
	 */
	private static final String Q_REPORT_ITEM = "SELECT report_no, exec_order, external_command, report_content, status " +
			"FROM report_item " +
			"WHERE externaL_COMMAND IS NOT NULL " +
			"AND status = 'NEW' ORDER BY report_no ASC, exec_order ASC for update";
	
	private static final String GENERATED = "GENERATED";
	private static final String ERROR = "ERROR";

	/**
	 * Takes the first new external report item, loads the content from the "url" parameter,
	 * saves the content into the blob and sets the status to GENERATED (or ERROR on failure).
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse res = new UserEventResponse();
		res.setStatusCode(0);
		PreparedStatement ps = null;
		ResultSet rs = null;
		OutputStream output = null;
		try {
			// The result set must be updatable, otherwise updateString and updateRow below would
			// fail.
			ps = conn.prepareStatement(Q_REPORT_ITEM, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			rs = ps.executeQuery();
			if ( rs.next() ) {  // only handle one
				int repNo = rs.getInt(1);
				int eOrder = rs.getInt(2);
				String command = rs.getString(3);
				log.info("Get a Report to run : " + repNo + " Order : " + eOrder );
				log.info("Loaded Command : " + command);
				
				// the command is not run; the content is loaded from the file the url request parameter names instead
				String inUrl = this.userEvent.getParameter("url");
				byte[] buffer = new byte[16 * 1024];
				int cnt = 0;
				BLOB blob = (BLOB)rs.getBlob(4);	
				// Truncating first means a shorter new file leaves no bytes of the old content
				// behind.
				blob.trim(0); // clear the old contents
				output = blob.getBinaryOutputStream();
				if ( inUrl != null && !"".equals(inUrl)) {
					try {
						URL url = new URL(inUrl);
						// only a file below the application server's home folder is read, no other host or file
						File home = new File(String.valueOf(System.getProperty("jboss.home.dir"))).getCanonicalFile();
						// A plus is escaped before decoding so URLDecoder keeps it rather than
						// turning it into a space: /a+b.pdf becomes /a%2Bb.pdf and decodes back to
						// /a+b.pdf. Canonical paths resolve .. segments before the prefix check.
						File file = new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")).getCanonicalFile();
						if (!"file".equals(url.getProtocol()) || !file.toPath().startsWith(home.toPath())) {
							throw new MalformedURLException("Not a file below " + home + ": " + inUrl);
						}
						try (InputStream stream = new FileInputStream(file)) {
							cnt = stream.read(buffer);
							while (cnt != -1) {
								output.write(buffer, 0, cnt);
								cnt = stream.read(buffer);
							}
						}
						output.flush();
						output.close();
						// Cleared so the finally block does not close the stream a second time.
						output = null;
						
						rs.updateString( 5, GENERATED);
						
					} catch ( MalformedURLException e) {
						log.error( "unable to parse Url", e);
						rs.updateString( 5, ERROR);
					} catch (IOException e) {
						log.error( "unable to parse use the streams", e);						
						rs.updateString( 5, ERROR);
					}					
				} else {
					rs.updateString( 5, ERROR);
				}
				// Reached on every branch of a found row, so the item leaves the NEW state whether
				// the copy succeeded or not.
				rs.updateRow();
				
			}

		} catch (SQLException e) {
			log.error( "Unable to process sql", e);
			throw new BusinessActionExecuteException("Unable to process sql: " + e.getMessage(), e);
		} finally {
			if ( output != null) {
				try {
					output.close();
				} catch ( IOException e) { }
			}
			ConnectionFactory.cleanUp( ps, rs);
		}
		return res;
	}
}
