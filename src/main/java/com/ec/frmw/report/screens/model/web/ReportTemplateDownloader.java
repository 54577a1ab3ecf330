/*
 * Serves a stored Excel report template as a download. init checks the report system and sets up a
 * BlobDownloader to fetch the template blob. writeContent reads that blob into a workbook, runs
 * the mapping exporter over it and saves the result to the response stream. The header getters and
 * cleanup delegate to the same BlobDownloader, so init must run before any other method.
 */
package com.ec.frmw.report.screens.model.web;

import com.aspose.cells.Workbook;
import com.ec.eccore.util.download.BlobDownloader;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbookExporter;
import com.ec.frmw.report.xls.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReportTemplateDownloader implements IStreamingDownloadContent {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * Created in init and null until then; every other method reaches the template through it.
	 */
	private BlobDownloader downloader;
	private String templateCode;
	
	@Override
	public void writeContent(OutputStream os) throws DownloadContentException {
		// The exporter is kept after the transform so its summary can be logged once saving
		// succeeds.
		XLSWorkbookExporter exporter = new XLSWorkbookExporter();
		try (InputStream is = getInputStream()) {
			Workbook workbook = null;
			try {
				workbook = new LicensedWorkbook(is);
			} catch (Exception e) {
				log.error("Unable to read report template workbook. Exception when creating LicensedWorkbook: " + e.getMessage(), e);
				throw new DownloadContentException("Unable to read report template workbook. Exception when creating LicensedWorkbook: ", e);
			}
			// The transform runs before the save so the written workbook carries the exported
			// mappings. A WorkbookException from here goes to the outer catch.
			exporter.transform(workbook, new MappingFactory());
			try {
				workbook.save(os, 5);
			} catch (Exception e) {
				log.error("Unable to save report template workbook. Exception when saving workbook: " + e.getMessage(), e);
				throw new DownloadContentException("Unable to save report template workbook. Exception when saving workbook: ", e);
			}
			// The guard means the summary string is only built when debug logging is on.
			if(log.isDebugEnabled())log.debug("Report template '" + templateCode + "' successfully downloaded with the following summary: " + exporter.getSummary());
		} catch(WorkbookException | IOException e) {
			// Handles transform failures and IOExceptions, including one thrown while the
			// try-with-resources closes the template stream.
			log.error("Unable to convert mappings to exiernal format. " + e.getMessage(), e);
			throw new DownloadContentException("Unable to convert mappings to internal format. " + e.getMessage());
		}
		
	}

	@Override
	public void cleanup() {
		downloader.cleanup();
	}

	public String getCacheControl() throws DownloadContentException {
		return downloader.getCacheControl();
	}

	public String getContentDisposition() throws DownloadContentException {
		return downloader.getContentDisposition();
	}

	public String getContentType() throws DownloadContentException {
		return downloader.getContentType();
	}

	/**
	 * Get the report template.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public InputStream getInputStream() throws DownloadContentException {
		return downloader.getInputStream();		
	}

	@Override
	public void init(Map<String, String> parameterMap) throws DownloadContentException {
		Map<String, String> parameters = BlobDownloader.removeParameterPrefixes(parameterMap);
		String reportSystemCode = parameters.get("REPORT_SYSTEM_CODE");

		// Any code other than EXCEL, including a missing one, is rejected before a downloader is
		// created.
		if (!"EXCEL".equals(reportSystemCode)) {
			throw new DownloadContentException("ERROR: Operation not supported for selected report template.");
		}
		
		templateCode = parameters.get("TEMPLATE_CODE");
		parameters.put("HTTP_RESPONSE_FILENAME_EXTENSION", "xls");
		// The download name is the lower-cased template code, so "MONTHLY" gives "monthly" with
		// extension xls. Without a code it falls back to "report_template".
		parameters.put("HTTP_RESPONSE_FILENAME", ((templateCode != null) ? templateCode.toLowerCase() : "report_template"));
		parameters.put("CLASS_NAME", "REPORT_TEMPLATE");
		// Tells BlobDownloader which database function returns the template content for the given
		// template_code.
		parameters.put("BLOB_FUNCTION", "Ec_Report_Template.Template_Blob(template_code)");

		downloader = new BlobDownloader();
		downloader.init(parameters);
	}

}
