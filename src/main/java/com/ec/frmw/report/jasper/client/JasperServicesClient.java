package com.ec.frmw.report.jasper.client;

import com.ec.frmw.report.model.web.jasper.JasperReportsGenerator;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Renders Jasper reports for a user of the EC web server: the compiled report named by
 * "system:Jasper Definition Url", filled from the database with the other entries as report
 * parameters, exported as pdf by {@link JasperReportsGenerator}.
 */
public class JasperServicesClient {

	public static final String DEFINITION_URL = "system:Jasper Definition Url";

	private final String host;
	private final String userId;

	public JasperServicesClient(String host, String userId) {
		this.host = host;
		this.userId = userId;
	}

	/**
	 * Every entry except the definition url becomes a string report parameter, and a null value
	 * stays null. The url goes in as "jasper" and must be a String, or the cast throws. The format
	 * is always pdf. host appears only in the error message.
	 */
	public byte[] generateJasperReportWithDBSource(Map<String, Object> params) throws JasperServiceException {
		Map<String, String> parameters = new HashMap<>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (!DEFINITION_URL.equals(param.getKey())) {
				parameters.put(param.getKey(), param.getValue() == null ? null : String.valueOf(param.getValue()));
			}
		}
		parameters.put("jasper", (String) params.get(DEFINITION_URL));
		parameters.put("format", "pdf");
		// The report runs as the user id this client was made with.
		Principal principal = () -> userId;
		try (InputStream report = new JasperReportsGenerator().generateReport(parameters, principal)) {
			return IOUtils.toByteArray(report);
		} catch (StoreReportException | IOException e) {
			throw new JasperServiceException("Jasper report " + params.get(DEFINITION_URL) + " on " + host + " failed. " + e.getMessage(), e);
		}
	}
}
