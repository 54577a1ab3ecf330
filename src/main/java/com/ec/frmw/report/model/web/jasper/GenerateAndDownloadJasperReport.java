/*
 * Adapts a download request to a generated Jasper report. init records the current principal,
 * rewrites the request's parameter keys into reportParameters and picks the output format, with
 * pdf as the default. getInputStream then passes those parameters and the principal to
 * JasperReportsGenerator, while getContentType and getContentDisposition build response headers
 * from the same format. init must run first, because the other methods read the fields it sets.
 */
package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.ec.frmw.report.screens.model.web.exception.GetReportException;
import com.ec.frmw.report.screens.model.web.exception.ReportFormatException;
import com.ec.frmw.report.screens.util.ReportFormatHelper;

import java.io.InputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class GenerateAndDownloadJasperReport implements IDownloadContent {
	Map<String, String> reportParameters;
	String fileExtension;
	Principal principal;

	@Override
	public void init(Map parameterMap) throws DownloadContentException {
		principal = ECSessionContext.getCurrentPrincipal();
		buildParameterMap(parameterMap);
		// The format is read only after the keys are rewritten, so "FORMAT" and
		// "RetrieveArgs.FORMAT" both count as "format".
		fileExtension = reportParameters.get("format");
		if (fileExtension == null || fileExtension.isEmpty())
			fileExtension = "pdf";
	}

	/**
	 * Every key and value is cast to String, so a map holding other types throws
	 * ClassCastException. The FORMAT, JRXML and JASPER keys, with or without the "RetrieveArgs."
	 * prefix, become lower case names. Any other key only loses that prefix, so
	 * "RetrieveArgs.year" becomes "year". If two keys end up with the same name, the one the map
	 * iterates last wins.
	 */
	private void buildParameterMap(Map parameterMap) {
		reportParameters = new HashMap<>();
		for (Object key : parameterMap.keySet()) {
			String keystr = (String) key;
			String value = (String) parameterMap.get(key);
			switch (keystr) {
			case "FORMAT":
			case "RetrieveArgs.FORMAT":
				keystr = "format";
				break;
			case "JRXML":
			case "RetrieveArgs.JRXML":
				keystr = "jrxml";
				break;
			case "JASPER":
			case "RetrieveArgs.JASPER":
				keystr = "jasper";
				break;
			default:
				if (keystr.startsWith("RetrieveArgs."))
					keystr = keystr.substring("RetrieveArgs.".length(), keystr.length());
				break;
			}
			reportParameters.put(keystr, value);
		}
	}

	@Override
	public InputStream getInputStream() throws DownloadContentException {
		JasperReportsGenerator generator = new JasperReportsGenerator();
		try {
			return generator.generateReport(reportParameters, principal);
		} catch (StoreReportException e) {
			throw new DownloadContentException(e);
		}
	}

	@Override
	public void cleanup() {
	}

	@Override
	public String getCacheControl() throws DownloadContentException {
		return null;
	}

	@Override
	public String getContentType() throws DownloadContentException {
		try {
			// Both lookup exceptions become a DownloadContentException that carries only the
			// original message.
			return ReportFormatHelper.getContentTypeFromFormat(fileExtension);
		} catch (GetReportException | ReportFormatException e) {
			throw new DownloadContentException("Error reading report format " + e.getMessage());
		}
	}

	@Override
	public String getContentDisposition() throws DownloadContentException {
		// A format of "xls" gives "attachment; filename=report.xls ;".
		return "attachment; filename=report." + fileExtension + " ;";
	}

}
