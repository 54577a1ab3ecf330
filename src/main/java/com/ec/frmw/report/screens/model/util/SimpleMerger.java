/*
 * Stores one report's item blobs end to end, in EXEC_ORDER, as a single gzip stream in the
 * report's own blob. merge locks the report row, wraps its blob stream in a GZIPOutputStream and
 * hands it to mergedDocuments, which copies each item's bytes into it. Only after the writer is
 * closed does merge set gzip_ind to 'Y'. Statements and result sets are released through
 * ConnectionFactory.cleanUp.
 */
package com.ec.frmw.report.screens.model.util;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.exception.MergeReportException;
import com.ec.frmw.report.screens.model.ejb.Report;
import com.ec.frmw.report.screens.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;

/**
 * Simple implementation that does not care about the content of the pdf's but
 * only merges the binary pdf blobs.
 */
public class SimpleMerger implements ReportMerger {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * Read once when the instance is built, so a later change of log level does not affect this
	 * merger's debug output.
	 */
	private boolean isDebug = log.isDebugEnabled();

	@Override
	public void merge(Report report) throws MergeReportException {

		if (isDebug) {
			log.debug("About to start merging pdf documents...");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		OutputStream writer = null;
		Connection conn = null;

		try {
			// A failed connection is reported before anything else runs, so the finally block
			// below never sees a null conn.
			conn = ConnectionFactory.getConnection();
		} catch (Exception e) {
			throw new MergeReportException(
					"Attempt to connect to the database failed " + e.getMessage(), e);
		}

		if (isDebug) {
			log.debug("Get report blob for update...");
		}

		String sql = "select report_content from report where report_no = ? for update";
		String sql_update = "update report set gzip_ind = 'Y' where report_no = ?";
		try {
			pstmt = conn.prepareStatement(sql);

			pstmt.setLong(1, report.getReportNo());
			if (isDebug) {
				log.debug(StringHelper.sqlPrint(sql,
						Long.toString(report.getReportNo())));
			}
			rs = pstmt.executeQuery();
			rs.next();

			if (isDebug) {
				log.debug("Get blob...");
			}

			BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");

			writer = new GZIPOutputStream(blob.setBinaryStream(1));

			mergedDocuments(conn, report.getReportNo(), writer);

			// Closing writes the gzip trailer into the blob; writer is nulled so the finally block
			// does not close it a second time.
			writer.close();
			writer = null;
			// The select's statement and result set are released here because pstmt is reused for
			// the flag update.
			ConnectionFactory.cleanUp(pstmt, rs);
			pstmt = null;
			rs = null;

			pstmt = conn.prepareStatement(sql_update);

			pstmt.setLong(1, report.getReportNo());
			int rowsUpdated = pstmt.executeUpdate();

			if (isDebug) {
				log.debug("gzipped rows: " + rowsUpdated);
			}

		} catch (SQLException e) {
			throw new MergeReportException(
					"Problems writing to blob during merge operations. " + e.getMessage(), e);

		} catch (IOException e) {
			throw new MergeReportException(
					"Unable to create PDDocument. " + e.getMessage(), e);
		} catch (COSVisitorException e) {
			throw new MergeReportException(
					"Unable to save PDDocument to output stream " + e.getMessage(), e);
		} finally {

			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				log.error("Not able close output stream. " + e.getMessage(), e);
			}

			// Releases the connection together with the update statement on success, or with the
			// select's statement and result set after a failure.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
	}

	private void mergedDocuments(Connection conn, long reportNo, OutputStream os)
			throws MergeReportException, IOException, COSVisitorException {

		if (isDebug) {
			log.debug("Read report items to be merged...");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		InputStream reader = null;
		// Unlike the report select, this query sorts items by EXEC_ORDER, which sets their order
		// in the output.
		String sql = "select report_content from report_item where report_no = ? order by EXEC_ORDER";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, reportNo);

			if (isDebug) {
				log.debug(StringHelper.sqlPrint(sql, Long.toString(reportNo)));
			}

			rs = pstmt.executeQuery();

			byte[] buffer = new byte[4096];
			int bytesRead = 0;

			while (rs.next()) {

				BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
				reader = blob.getBinaryStream();

				// read returns -1 only at end of blob, so a zero-length item adds nothing.
				// Example: items of 10 and 20 bytes give 30 bytes before compression.
				while ((bytesRead = reader.read(buffer)) >= 0) {
					os.write(buffer, 0, bytesRead);
				}

				// Closed and nulled per item, so the finally block only closes a reader left open
				// by a failure.
				reader.close();
				reader = null;
			}
		} catch (SQLException e) {
			throw new MergeReportException(
					"Not able to read blobs from report item "
							+ e.getMessage(), e);

		} catch (IOException e) {
			throw new MergeReportException(
					"Not able to merge blob " + e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					/* Don't care */}
			}

			ConnectionFactory.cleanUp(pstmt, rs);

		}
	}
}
