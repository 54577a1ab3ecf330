/*
 * Fills a report's blob with a zip archive holding one entry per report item. merge locks the
 * report row, opens a ZipOutputStream over a buffered stream on the blob and calls write. write
 * adds one entry per item row, named by the database function ue_report.getZipFileName, and copies
 * the item's bytes into it. The archive is finished when merge closes the stream. gzip_ind is not
 * touched here.
 */
package com.ec.frmw.report.screens.model.util;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.model.ejb.Report;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * Packs the report item blobs as entries of a zip archive that is written
 * into the report blob.
 */
public class ZIPMerger implements ReportMerger {

	private Logger log = Logger.getLogger(getClass());
	private boolean isDebug = log.isDebugEnabled();

	@Override
	public void merge(Report report) throws MergeReportException {

		if (isDebug) {
			log.debug("About to start creating a zip archive of the report documents...");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		Connection conn;
		try {
			conn = ConnectionFactory.getConnection();
		} catch (Exception e) {
			throw new MergeReportException(
					"Attempt to connect to the database failed " + e.getMessage());
		}

		if (isDebug) {
			log.debug("Get report blob for update...");
		}
		// Precondition: the report row exists; FOR UPDATE locks it for the blob write.
		String sql = "select report_content from report where report_no = ? for update";
		ZipOutputStream zos = null;  
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, report.getReportNo());
			log.debug(StringHelper.sqlPrint(sql,
					Long.toString(report.getReportNo())));
			rs = pstmt.executeQuery();
			rs.next();
			if (isDebug) {
				log.debug("Get blob...");
			}

			BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");

			// The buffer collects small writes before they reach the blob stream;
			// setBinaryStream(1) starts at the blob's first byte.
			zos = new ZipOutputStream(new BufferedOutputStream(
					blob.setBinaryStream(1)));
			write(conn, report.getReportNo(), zos);

		} catch (SQLException e) {
			throw new MergeReportException(
					"Problems writing to blob during merge operations. " + e.getMessage());
		} finally {
			try {
				// Closing zos finishes the archive. cleanUp runs in a nested finally so the
				// connection is still released if the close fails, which fails the merge.
				if(zos != null) zos.close();
			} catch (IOException e) {
				log.warn("Not able close output stream. " + e.getMessage());
				throw new MergeReportException("Not able close output stream. " + e.getMessage());
			} finally{
			    ConnectionFactory.cleanUp(conn, pstmt, rs);
			}
		}

	}

	private void write(Connection conn, long reportNo, ZipOutputStream zos)
			throws MergeReportException {
		if (isDebug) {
			log.debug("Read report items to...");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		InputStream reader = null;
		// The joins to report and report_runable add no selected column; they keep only items
		// whose report has a matching report_runable row.
		String sql = "select ri.report_content, ue_report.getZipFileName(ri.report_no , ri.exec_order) File_Name "
				+ "from report_item ri,report r, report_runable rr "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t where ri.report_no = r.report_no AND r.report_runable_no = rr.report_runable_no AND ri.report_no = ?\t";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, reportNo);

			if (isDebug) {
				log.debug(StringHelper.sqlPrint(sql, Long.toString(reportNo)));
			}

			rs = pstmt.executeQuery();
			int i = 0;
			while (rs.next()) {
				if (isDebug) {
					log.debug("Add blob to inputstream list...");
				}
				i++;
				BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
				reader = blob.getBinaryStream();

				// FILE_NAME matches the alias File_Name because Oracle upper-cases unquoted
				// aliases.
				String fileName = rs.getString("FILE_NAME");

				if (isDebug) {
					log.debug("About to make the following zip entry "
							+ fileName);
				}
				ZipEntry ze = new ZipEntry(fileName);
				// putNextEntry closes the previous entry itself, so no closeEntry call is needed;
				// a repeated file name makes it throw a ZipException, reported as "Not able to
				// merge blob".
				zos.putNextEntry(ze);
				int bufLength = 4096;
				byte[] buffer = new byte[bufLength];
				int read = 0;
				// Copies until read returns -1, so each entry gets exactly the item's bytes,
				// stored with the stream's default DEFLATED method.
				while ((read = reader.read(buffer, 0, bufLength)) >= 0) {
					zos.write(buffer, 0, read);
				}
				reader.close();
				reader = null;
			}

		} catch (SQLException e) {
			throw new MergeReportException(
					"Not able to read blobs from report item "
							+ e.getMessage());

		} catch (IOException e) {
			throw new MergeReportException("Not able to merge blob "
					+ e.getMessage());
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				log.warn("Not able close output stream. " + e.getMessage());
			}

			// Releases only this method's statement and result set; merge owns the connection and
			// releases it in its own finally.
			ConnectionFactory.cleanUp(pstmt, rs);
		}
	}
}
