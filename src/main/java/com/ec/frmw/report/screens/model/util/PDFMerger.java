/*
 * Builds one PDF from all item blobs of a report and stores it in that report's own blob, written
 * through a GZIPOutputStreamNotFlushWhenClosed. merge locks the report row, opens a writer on its
 * blob, and calls write, which loads every report_item row as a PDDocument and appends each one
 * into the first. The merged document is saved into the writer, and gzip_ind is then set to 'Y' on
 * the same connection. Naming, database, IO and PDFBox failures all surface as
 * MergeReportException.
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

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFMergerUtility;

public class PDFMerger implements ReportMerger {
	
	private Logger log = Logger.getLogger(getClass());
	/**
	 * FOR UPDATE locks the report row, which Oracle requires before its blob can be written
	 * through setBinaryStream.
	 */
	private static final String SQL_REPORT_CONTENT = "select report_content from report where report_no = ? for update";
	private static final String SQL_UPDATE_GZIP_IND = "update report set gzip_ind = 'Y' where report_no = ?";
	private static final String SQL_REPORT_ITEM_CONTENT = "select report_content from report_item where report_no = ? ";
	
	@Override
	public void merge(Report report) throws MergeReportException {

		boolean isDebug = log.isDebugEnabled();
		
		if (isDebug) {
			log.debug("About to start merging pdf documents...");
		}
		
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement pstmt = conn.prepareStatement(SQL_REPORT_CONTENT)) {

			pstmt.setLong(1, report.getReportNo());
			
			if (isDebug) {
				log.debug(StringHelper.sqlPrint(SQL_REPORT_CONTENT, Long
						.toString(report.getReportNo())));
			}

			try (ResultSet rs = pstmt.executeQuery()) {
				
				// Precondition: a report row with this number exists before merge is called.
				rs.next();

				BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");
				// setBinaryStream(1) writes from the first byte of the blob; resources close in
				// reverse order, so resultPDFDoc is closed before the writer is.
				try (OutputStream writer = new GZIPOutputStreamNotFlushWhenClosed(blob.setBinaryStream(1));
						PDDocument resultPDFDoc = write(conn, report.getReportNo())) {
					
					try (PreparedStatement pstmtUpdate = conn.prepareStatement(SQL_UPDATE_GZIP_IND)){
						// The save runs before the flag update, so if save throws the update is
						// skipped and gzip_ind stays as it was.
						resultPDFDoc.save(writer);
						
						pstmtUpdate.setLong(1, report.getReportNo());
						int rowsUpdated = pstmtUpdate.executeUpdate();
						
						if (isDebug) {
							log.debug("gzipped rows: " + rowsUpdated);
						}
					}
				}
			}
		} catch (NamingException | SQLException | IOException | COSVisitorException e) {
			throw new MergeReportException("Error occured during merging of reports. " + e.getMessage(), e);
		}
	}
	
	/**
	 * The first item becomes the result and later items are appended to it. A report without
	 * items is refused.
	 */
	private PDDocument write(Connection conn, long reportNo) throws MergeReportException {
		boolean isDebug = log.isDebugEnabled();

		if (isDebug) {
			log.debug("Read report items to be merged...");
		}
		
		PDFMergerUtility merger = new PDFMergerUtility();

		// inputDoc holds the document just loaded and resultDoc the accumulated one; they are the
		// same object only after the first item has been loaded.
		PDDocument inputDoc = null;
		PDDocument resultDoc = null;
	    boolean closeInputDoc = true;

	    
		
		try (PreparedStatement pstmt = conn.prepareStatement(SQL_REPORT_ITEM_CONTENT)) {

			pstmt.setLong(1, reportNo);
			
			if (isDebug) {
				log.debug(StringHelper.sqlPrint(SQL_REPORT_ITEM_CONTENT,
						Long.toString(reportNo)));
			}
			
			try (ResultSet rs = pstmt.executeQuery()) {
				
				InputStream reader = null;
				
				// Items are appended in the order rows come back from this query. Example: items
				// of 2, 3 and 1 pages give a 2-page resultDoc, then log "Merged 3 pages." and
				// "Merged 1 pages.", ending with 6 pages.
				while (rs.next()) {
					if (isDebug) {
						log.debug("Get blob...");
					}
					
					BLOB blob = (BLOB) rs.getBlob("REPORT_CONTENT");

					reader = blob.getBinaryStream();
					
					inputDoc = PDDocument.load(reader);
					
					// the first document becomes the result, later ones are appended to it;
					// an appended inputDoc is closed and reset to null since it is no longer needed
					int pageCount = -1;
					closeInputDoc = true;
					if (resultDoc != null) {
						pageCount = mergeDoc(inputDoc, resultDoc, merger);
						if (isDebug) {
							log.debug("Merged " + pageCount + " pages.");
						}
					}
					else {
						resultDoc = inputDoc;
						pageCount = resultDoc.getNumberOfPages();
						if (isDebug) {
							log.debug("No file to merge with, resultDoc now contains " + pageCount + " pages.");
						}
						closeInputDoc = false;
					}
					if (closeInputDoc) {
						inputDoc.close();
						inputDoc = null;
					}
				}
			}
		} catch (SQLException | IOException e) {
			// the documents read so far are not returned, so they are closed here
			if (inputDoc != resultDoc) {
				IOUtils.closeQuietly(inputDoc);
			}
			IOUtils.closeQuietly(resultDoc);
			throw new MergeReportException("Error occured during merging of reports. " + e.getMessage(), e);
		}

		// No rows leaves resultDoc null; the exception then reaches merge, where the already
		// opened writer and the connection close through try-with-resources.
		if (resultDoc == null) {
			throw new MergeReportException("Error occured during merging of reports. Report " + reportNo + " has no items.");
		}
		return resultDoc;
	}
	
	/**
	 * Reads the page count before appending, since appendDocument adds the source's pages to dest;
	 * source is left for the caller to close.
	 */
	private int mergeDoc(PDDocument source, PDDocument dest, PDFMergerUtility merger) throws IOException {
		int pageCount = source.getNumberOfPages();
		merger.appendDocument(dest, source);
		return pageCount;
	}

}
