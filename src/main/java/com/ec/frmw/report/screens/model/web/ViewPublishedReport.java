/*
 * Streams a published report to the browser from one of two tables, chosen by the validated
 * PUBLICATION_TYPE. "Y" reads a file attachment; "N" reads a report row whose content may be
 * gzip-compressed. init validates and stores the request parameters. writeContent then fetches the
 * content and copies it to the response, keeping the stream in a field so cleanup can close it.
 * The content type and Content-Disposition come from the same fields, so init must run first.
 */
package com.ec.frmw.report.screens.model.web;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.security.validation.ValidationException;
import com.ec.eccore.util.security.validation.ValidationHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.report.screens.model.web.exception.GetReportException;
import com.ec.frmw.report.screens.model.web.exception.ReportFormatException;
import com.ec.frmw.report.screens.util.ReportFormatHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.naming.NamingException;

import oracle.sql.BLOB;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ViewPublishedReport implements IStreamingDownloadContent {

	private Logger log = Logger.getLogger(ViewPublishedReport.class.getName());

	private static final String QUERY_ATTACHMENT_CONTENT = "SELECT file_content FROM file_attachment WHERE attachment_no = ?";
	private static final String QUERY_REPORT_CONTENT = "SELECT report_content, gzip_ind FROM report WHERE report_no = ?";
	
	/**
	 * Holds "Y" or "N" once init has returned.
	 */
	String publicationType;
	/**
	 * The ID fields hold validated integer strings and are bound to the queries as string
	 * parameters.
	 */
	String attachment_no;
    String reportNo;
	String fileName;
	String format;
    
    /**
     * Set only by writeContent; cleanup closes it if present.
     */
    InputStream is;

	@Override
	public void init(Map parameterMap) throws DownloadContentException {
		try {
			// Each value goes through ValidationHelper, and any validation failure is rethrown as
			// a DownloadContentException.
			publicationType = ValidationHelper.getValidatedHttpHeaderValue("ViewPublishedReport", (String) parameterMap.get("PUBLICATION_TYPE"));
			attachment_no = ValidationHelper.getValidatedInteger("ViewPublishedReport", (String) parameterMap.get("FILE_ATTACHMENT_NO"));
			reportNo = ValidationHelper.getValidatedInteger("ViewPublishedReport", (String) parameterMap.get("REPORT_NO")); 
			fileName = ValidationHelper.getValidatedHttpHeaderValue("ViewPublishedReport", (String) parameterMap.get("FILE_NAME"));
			format = ValidationHelper.getValidatedHttpHeaderValue("ViewPublishedReport", (String) parameterMap.get("FORMAT"));
		} catch (ValidationException e) {
			throw new DownloadContentException(e);
		}
		// Only "Y" and "N" pass; any other value, or none, is rejected.
		if (publicationType == null || ("Y".equals(publicationType) == false && "N".equals(publicationType) == false)) {
			throw new DownloadContentException("Unknow Publication Type, can't view the published report.");
		}
		
		log.debug("PUBLICATION_TYPE: " + publicationType);
		log.debug("FILE_ATTACHMENT_NO: " + attachment_no);
		log.debug("REPORT_NO: " + reportNo);
		log.debug("FILE_NAME: " + fileName);
		log.debug("FORMAT: " + format);
	}

	public InputStream getInputStream() throws DownloadContentException {
		
		String sql;
		String param;
		
		if ("Y".equals(publicationType)) {
			sql = QUERY_ATTACHMENT_CONTENT;
			param = attachment_no;
		} else {
			sql = QUERY_REPORT_CONTENT;
			param = reportNo;
		}
		
		try (Connection conn = ConnectionFactory.getConnection()) {
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, param);
				log.debug("Running sql=" + sql);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// The cast expects the driver to return an Oracle BLOB.
						BLOB blob = (BLOB) rs.getBlob(1);
						if (blob == null) {
							throw new DownloadContentException("Not able to return input stream for download of blob. ");
						}
						// the content is read here, while the connection is open; the stream is read after return
						if ("Y".equals(publicationType)) {
							// The attachment query selects no gzip_ind column, so this branch must
							// return before that column is read.
							return new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
						}
						// uncompress content
						String isGzip = rs.getString("gzip_ind");
						// A gzip_ind of "Y", in any case, wraps the bytes in a GZIPInputStream,
						// which decompresses as the caller reads. Its constructor reads the gzip
						// header, and an IOException from that is reported like a query failure.
						if ("Y".equalsIgnoreCase(isGzip)) {
							return new GZIPInputStream(new ByteArrayInputStream(blob.getBytes(1, (int) blob.length())));
						} else {
							return new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
						}
					} else {
						throw new DownloadContentException("Not able to return input stream for download of blob. ");
					}
				}
			}
		} catch (SQLException | NamingException | IOException e) {
			throw new DownloadContentException("Not able to return input stream for download of blob. " + e.getMessage(), e);
		}
	}

	@Override
	public void cleanup() {
		try {
			// Does nothing if writeContent was never called.
			if (is != null) is.close();
		} catch (IOException e) {
			log.warn("Was not able to close input stream.");
		}
	}

	public String getCacheControl() throws DownloadContentException {
		// The empty string means no cache directive is supplied.
		return "";
	}

	public String getContentType() throws DownloadContentException {
		try {
			if ("Y".equals(publicationType)) {
				// Attachments get the Excel MIME type whatever format holds.
				return "application/vnd.ms-excel";
			} else {
				return ReportFormatHelper.getContentTypeFromFormat(format);
			}
		} catch (ReportFormatException | GetReportException e) {
			throw new DownloadContentException("Error occured while setting the content type. " + e.getMessage(), e);
		}
	}

	public String getContentDisposition() throws DownloadContentException {
		if ("Y".equals(publicationType)) {
			return "attachment; filename=" + fileName + " ;";
		} else {
			// For example, fileName "summary" with format "pdf" gives "attachment;
			// filename=summary.pdf ;".
			String reportName = fileName + "." + format;
			return "attachment; filename=" + reportName + " ;";
		}
	}
	
	@Override
	public void writeContent(OutputStream out) throws DownloadContentException {
		try {
			is = getInputStream();
			// IOUtils.copy leaves both streams open; cleanup closes the input later.
			IOUtils.copy(is, out);
		} catch (IOException e) {
			throw new DownloadContentException("Error occured while writing to download stream. " + e.getMessage(), e);
		}
	}

}
