/*
 * Accepts an uploaded Excel report template and stores it in the database. init picks the template
 * and report system codes out of the request properties, and upload checks them. For EXCEL,
 * loadExcel parses the stream into a workbook, imports its mappings, then writes the workbook into
 * the template's blob row. The import summary and byte count are kept in fields, so getSummary
 * returns null and getByteCount 0 until loadExcel reaches those steps. One instance therefore
 * carries state from init through upload to the getters.
 */
package com.ec.frmw.report.screens.model.web;

import com.aspose.cells.Workbook;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbookImporter;
import com.ec.frmw.co.screens.model.web.IStreamUploader;
import com.ec.frmw.report.xls.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ReportTemplateLoader implements IStreamUploader {
	protected final Logger log = Logger.getLogger(getClass());

	protected static final String REPORT_SYSTEM_CODE = "REPORT_SYSTEM_CODE";
	protected static final String TEMPLATE_CODE = "TEMPLATE_CODE";
	
	protected String templateCode = null; 
	protected String reportSystemCode = null;
	/**
	 * Set from the blob length after the workbook has been written.
	 */
	protected long numBytes = 0;
	protected String summary = null;
	
	public ReportTemplateLoader() { }

	public void init(ViewEvent viewEvent) {
		// Expects the event to carry the request properties under the REQUEST_PROPERTIES key.
		Properties props = (Properties) viewEvent.getDataValueObjects().get("REQUEST_PROPERTIES");
		for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
			String propertyName = e.nextElement().toString();
			String propertyValue = props.getProperty(propertyName);
			// Only the part after the last dot counts, and case is ignored, so
			// "form.template_code" matches TEMPLATE_CODE. If several properties reduce to the same
			// name, the one enumerated last wins.
			String name = propertyName;
			if ( name.lastIndexOf('.') != -1 ) {
				name = name.substring(name.lastIndexOf('.') + 1);
			}
			name = name.toUpperCase();

			if (REPORT_SYSTEM_CODE.equals(name)) {
				reportSystemCode = propertyValue;
			} else if (TEMPLATE_CODE.equals(name)) {
				templateCode = propertyValue;
			}
		}
	}

	/**
	 * Applies the same conditions upload enforces, so callers can check before sending a stream.
	 */
	public boolean canLoad() {
		return (templateCode != null && "EXCEL".equals(reportSystemCode));
	}
	
	public Object upload(InputStream is) throws RemoteException {
		if (templateCode == null) {
			log.error("Missing value for mandatory argument " + TEMPLATE_CODE + ".");
			throw new RemoteException("Missing value for mandatory argument " + TEMPLATE_CODE + ".");
		}
		if (reportSystemCode == null) {
			log.error("Missing value for mandatory argument " + REPORT_SYSTEM_CODE + ".");
			throw new RemoteException("Missing value for mandatory argument " + REPORT_SYSTEM_CODE + ".");
		}
		// The comparison is case-sensitive, so "excel" falls to the unsupported branch.
		if ("EXCEL".equals(reportSystemCode)) {
			loadExcel(is);
		} else {
			log.error("Upload not supported for "+REPORT_SYSTEM_CODE+"='" + reportSystemCode + "'.");
			throw new RemoteException("Upload not supported for "+REPORT_SYSTEM_CODE+"='" + reportSystemCode + "'.");
		}
		// Success is signalled only by not throwing; results are read through getByteCount and
		// getSummary.
		return null;
	}
	
	private void loadExcel(InputStream is) throws RemoteException {
		Workbook workbook = null;
		XLSWorkbookImporter importer = new XLSWorkbookImporter();
		try {
			try {
				workbook = new LicensedWorkbook(is);
			} catch (Exception e) {
				log.error("Unable to read workbook from input stream: " + e.getMessage(), e);
				throw new RemoteException("Unable to read workbook from input stream: : " + e.getMessage());
			}

			// Parsing and import finish before any database work, so a workbook that fails here
			// never reaches the stored template.
			importer.transform(workbook, new MappingFactory());
		} catch (WorkbookException e) {
			log.error("Unable to convert mappings to internal format: " + e.getMessage(), e);
			throw new RemoteException("Unable to convert mappings to internal format: " + e.getMessage());
		} catch (IOException e) {
			log.error("Unable to read workbook from input stream: " + e.getMessage(), e);
			throw new RemoteException("Unable to read workbook from input stream: : " + e.getMessage());
		}
		// Recorded before the database steps, so a later database failure still leaves the import
		// summary set.
		summary = importer.getSummary();

		Connection conn = null;
		PreparedStatement stmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		OutputStream os = null;
		try {
			//----------------------------------------
			// 1. touch tv_report_template
			//----------------------------------------
			conn = ConnectionFactory.getConnection();
			String userId = ECSessionContext.getUserId();
			// Records the uploading user on the template row. An unknown template code updates
			// nothing here and is only caught by the select below.
			String sql = "update tv_report_template set last_updated_by=? where template_code=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, userId);
			stmt.setString(2, templateCode);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			
			//----------------------------------------
			// 2. save workbook to blob
			//----------------------------------------
			sql = "select template_blob  from report_template where template_code=? for update";
			// FOR UPDATE locks the row so the blob can be rewritten in place through its locator.
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, templateCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Blob blob = rs.getBlob("template_blob");
				blob.truncate(0); // a smaller workbook leaves none of the old bytes behind
				// JDBC blob positions start at 1, so writing begins at the first byte.
				os = blob.setBinaryStream(1l);
				try {
					workbook.save(os, 5);
				} catch (Exception e) {
					log.error("Upload failed: " + e.getMessage(), e);
					throw new RemoteException("Upload failed: " + e.getMessage());
				}
				// Closed before the length is read so that buffered bytes are flushed into the
				// blob first.
				os.close();
				numBytes = blob.length();
				os=null;
			} else {
				// No row for the template code means there is no blob to write into.
				log.error("Upload failed. ");
				throw new RemoteException("Upload failed.");
			}
			rs.close();rs=null;stmt.close();stmt=null;
			
		} catch (SQLException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} catch (NamingException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} catch (IOException e) {
			log.error("Upload failed: " + e.getMessage(), e);
			throw new RemoteException("Upload failed: " + e.getMessage());
		} finally {
			// Releases the connection, statement and result set whether the steps succeeded or
			// threw. A stream left open by an exception is closed just below.
			ConnectionFactory.cleanUp(conn, stmt, rs);
			try {
				if (os != null) {
					os.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}

			} catch (IOException e) {
				log.error("Upload failed: " + e.getMessage(), e);
				throw new RemoteException("Upload failed: " + e.getMessage());
			} catch (SQLException e) {
				log.error("Upload failed: " + e.getMessage(), e);
				throw new RemoteException("Upload failed: " + e.getMessage());
			}
		}
	}

	public long getByteCount() {
		return numBytes;
	}

	public String getSummary() {
		return summary;
	}
}
