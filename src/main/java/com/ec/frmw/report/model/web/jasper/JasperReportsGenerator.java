package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.ResourceHelper;
import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.naming.NamingException;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.compilers.JRGroovyCompiler;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Generates a Jasper report into memory and keeps the content type and file name of the last
 * export in instance fields. One instance should therefore produce one report at a time, and
 * getContentType and getContentDisposition are read after generateReport on the same instance.
 */
public class JasperReportsGenerator {
	private static final Logger log =
	        Logger.getLogger(JasperReportsGenerator.class);

	public final static String KEY_TEMPLATE_PATH = "/com/ec/frmw/report/jasper/default_template";
	public final static String KEY_TIME_FORMAT = "/com/ec/frmw/report/jasper/time_format_mask";

	// Jasperreport related keys
	public final static String KEY_OUTPUT = "/com/ec/frmw/report/jasper/output";
	public final static String KEY_PAGE_SIZE = "/com/ec/frmw/report/jasper/paper_size";
	public final static String KEY_PAGE_WIDTH = "/com/ec/frmw/report/jasper/paper_width";
	public final static String KEY_PAGE_HEIGHT =
	        "/com/ec/frmw/report/jasper/paper_height";
	public final static String KEY_ORIENTATION =
	        "/com/ec/frmw/report/jasper/orientation";

	// Variables
	private String lastContentType = "text/plain";
	private String lastContentDisposition = null;

	private boolean isDebug = false;

	/**
	 * Returns an InputStream from a JRXML (report template - xml based).
	 * 
	 * @param xmlUrl - The URL or path to the xml-jrxml file
	 * @param output - The output format (pdf, xls, csv etc.)
	 * @param parameters - Additional parameters
	 * @param principal - Used to obtain the DB connection
	 * @return InputStream - Output stream
	 * @throws SQLException
	 * @throws JRException
	 * @throws NamingException
	 * @throws StoreReportException
	 * @throws IOException
	 */
	private InputStream runReportFromJrxmlFile(String xmlUrl, String output,
	        Map<String, String> parameters, Principal principal)
	        throws SQLException, NamingException, IOException, JRException,
	        StoreReportException {
		// Only the disposition is cleared. The content type keeps its value from the previous
		// export until printToStream sets it.
		lastContentDisposition = null;

		// The connection is closed when this block exits. That works only because printToStream
		// returns the whole report buffered in memory, not a stream still reading from the
		// database.
		try (Connection conn = ConnectionFactory.getConnection(principal);
		        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		        PrintWriter propsOut = new PrintWriter(outStr)) {

			// HOST is set only on the jrxml path, as the web server URL followed by "/".
			parameters.put("HOST", WebServerHelper.getWebServerURL() + "/");
			String reportPath = getReportPath(xmlUrl);
			addFileResolver(reportPath, parameters);

			JasperDesign jasperDesign = JRXmlLoader.load(reportPath);
			// Debug of all loaded properties
			Properties props = System.getProperties();
			props.list(propsOut);
			// Finally render the report
			return compileAndRun(jasperDesign, parameters, conn, output);
		}
	}

	/**
	 * Returns an InputStream from a JASPER (a compiled JRXML - binary based).
	 * 
	 * @param jasperUrl - The URL or path to the jasper file
	 * @param output - The output format (pdf, xls, csv etc.)
	 * @param parameters - Additional parameters
	 * @param principal - Used to obtain the DB connection
	 * @return InputStream - Output stream
	 * @throws SQLException
	 * @throws JRException
	 * @throws NamingException
	 * @throws StoreReportException
	 * @throws IOException
	 */
	private InputStream runReportFromJasperFile(String jasperUrl,
	        String output, Map<String, String> parameters, Principal principal)
	        throws SQLException, NamingException, IOException, JRException,
	        StoreReportException {
		lastContentDisposition = null;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection(principal);

			String reportPath = getReportPath(jasperUrl);
			// Add the file location (needed for ex. if report contains xml data as source of info) to the
			// parameters
			addFileResolver(reportPath, parameters);

			// Debug of all loaded properties
			Properties props = System.getProperties();
			ByteArrayOutputStream outStr = new ByteArrayOutputStream();
			PrintWriter propsOut = new PrintWriter(outStr);
			props.list(propsOut);
			propsOut.close();

			// Finally render the report
			return compileAndRun(reportPath, parameters, conn, output);
		} finally {
			ConnectionFactory.cleanUp(conn);
		}
	}

	/**
	 * Turns a JRXML or JASPER URL into a file path and checks that it exists.
	 * 
	 * @param jasperUrl
	 * @return String containing the path to the file holding the jrxml (or jasper) definition).
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws StoreReportException
	 */
	private String getReportPath(String jasperUrl) throws FileNotFoundException,
	        IOException, StoreReportException {
		String path = null;

		// The resource lookup is tried first. The JBoss home directory is used only when that
		// yields no existing file.
		File jasperFile = ResourceHelper.getInstance()
		        .getResourceAsFile(jasperUrl);
		if (jasperFile != null && jasperFile.exists()) {
			path = jasperFile.getAbsolutePath();
		}

		// Fall back to a path relative to the JBoss home directory
		if (path == null) {
			String homeDir = System.getProperty("jboss.home.dir");
			// No separator is inserted, so a fallback URL must start with one: home "/opt/jboss"
			// plus "/reports/a.jasper" gives "/opt/jboss/reports/a.jasper".
			path = homeDir + jasperUrl;
			File file = new File(path);
			if (file == null
			        || !isInsideDirectory(new File(String.valueOf(homeDir)), file)
			        || !file.exists()) {
				throw new StoreReportException(
				        "The JRXML/Jasper definition file was not found. The configured url is '"
				                + jasperUrl + "'");
			}
		}
		return path;
	}

	/**
	 * Normalizing first removes "." and ".." segments, so a URL like "/../etc/x" resolves outside
	 * the base and is rejected. startsWith compares whole path elements, so "/opt/jboss2" is not
	 * inside "/opt/jboss". A malformed path counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			Path base = dir.toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException exception) {
			return false;
		}
	}

	/**
	 * Stores a file resolver under {@link JRParameter#REPORT_FILE_RESOLVER}. The file resolver will point to the
	 * directory where the jasper file is located.
	 * 
	 * @param reportFilePath The path the jrxml/jasper file. The method depends on finding a directory in that path
	 * @param parameters The parameter Map to which the file resolver will be added.
	 * @throws StoreReportException If the directory does not exist.
	 */
	private void addFileResolver(String reportFilePath, Map parameters)
	        throws StoreReportException {
		// Whichever separator occurs last wins, so "C:\r\a.jrxml" gives "C:\r" and "/r/a.jrxml"
		// gives "/r". A path with no separator leaves last at -1, and substring throws.
		int last;
		if (reportFilePath.lastIndexOf("\\") > reportFilePath
		        .lastIndexOf("/")) {
			last = reportFilePath.lastIndexOf("\\");
		} else {
			last = reportFilePath.lastIndexOf("/");
		}

		String reportDirPath = reportFilePath.substring(0, last);
		File reportDir = new File(reportDirPath);
		if (!reportDir.exists()) {
			throw new StoreReportException(
			        "Not able to add a file resolver for the report directory.");
		}
		// Callers declare this map as Map<String, String>, but through the raw type it receives a
		// SimpleFileResolver value. Code that reads that map's values as String after this call
		// fails with ClassCastException.
		parameters.put(JRParameter.REPORT_FILE_RESOLVER,
		        new SimpleFileResolver(reportDir));
	}

	/**
	 * Write output to stream
	 * 
	 * @param jasperPrint
	 * @param args
	 * @param outputFormat "pdf", "xls" etc
	 * @return stream
	 * @throws JRException
	 * @throws IOException
	 */
	private InputStream printToStream(JasperPrint jasperPrint,
	        Map<String, Object> args, String outputFormat)
	        throws JRException, IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			JasperExportUtil jasperHelper = new JasperExportUtil(args);
			String uniqueID = null;
			switch (outputFormat) {
				case "pdf":
					// Set the correct mime type so the browser handles it correct
					lastContentType = "application/pdf";
					// Give the file a name
					lastContentDisposition = "ec_report.pdf";
					// Export to a format or device type
					jasperHelper.exportToPdfStream(jasperPrint, out);
					break;
				case "xls":
					lastContentType = "application/vnd.ms-excel";
					lastContentDisposition = "ec_report.xls";
					jasperHelper.exportToXlsStream(jasperPrint, out);
					break;
				case "txt":
					lastContentType = "text/plain";
					lastContentDisposition = "ec_report.txt";
					jasperHelper.exportToTextStream(jasperPrint, out);
					break;
				case "csv":
					lastContentType = "text/csv";
					lastContentDisposition = "ec_report.csv";
					jasperHelper.exportToCsvStream(jasperPrint, out);
					break;
				case "rtf":
					lastContentType = "application/rtf";
					lastContentDisposition = "ec_report.rtf";
					jasperHelper.exportToRTFStream(jasperPrint, out);
					break;
				case "html":
					lastContentType = "text/html";
					lastContentDisposition = "ec_report.html";
					uniqueID = UUID.randomUUID().toString();
					jasperHelper.exportToHtmlStream(jasperPrint, out, uniqueID);
					break;
				case "xml":
					lastContentType = "application/xml";
					lastContentDisposition = "ec_report.xml";
					uniqueID = UUID.randomUUID().toString();
					jasperHelper.exportToXmlStream(jasperPrint, out, uniqueID);
					break;
				// The report goes to a printer. The returned stream carries only a short
				// confirmation text and no file name.
				case "printer":
					lastContentType = "text/plain";
					lastContentDisposition = null;
					jasperHelper.exportToPrinter(jasperPrint);
					PrintWriter writer = new PrintWriter(out);
					writer.print("Sent to printer");
					writer.flush();
					break;
				// Format names match case-sensitively, so "PDF" lands here and is exported as XML.
				// The disposition stays null, as the caller reset it.
				default:
					lastContentType = "application/xml";
					uniqueID = UUID.randomUUID().toString();
					jasperHelper.exportToXmlStream(jasperPrint, out, uniqueID);
					break;
			}
			// Write the stream back
			if (isDebug) {
				log.debug("Size of file: " + out.size() + " outputFormat="
				        + outputFormat + " Content-Type: " + lastContentType);
			}
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	private InputStream addParametersAndRun(JasperReport jasperReport,
	        Map<String, Object> parameters, Connection conn, String output)
	        throws JRException, IOException {
		// Added after the caller's values, so EC_DATABASE_NAME and EC_USER_NAME always overwrite
		// parameters of the same name.
		addGlobalParameters(parameters);
		// This is a JVM-wide static property. It is set again on every run and applies to every
		// report filled in the process, not only this one.
		JRProperties.setProperty("net.sf.jasperreports.xpath.executer.factory",
		        "net.sf.jasperreports.engine.util.xml.JaxenXPathExecuterFactory");

		JasperPrint jasperPrint = null;
		jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
		        conn);
		// Finally render the report
		return printToStream(jasperPrint, parameters, output);
	}

	// Compile and run from a file containing a compiled form of a jrxml
	private InputStream compileAndRun(String jasperClassFileName,
	        Map parameters, Connection conn, String output)
	        throws JRException, IOException {
		// No compilation happens here. The file already holds a compiled report and is only
		// deserialized.
		JasperReport jasperReport = (JasperReport) JRLoader
		        .loadObject(jasperClassFileName);
		return addParametersAndRun(jasperReport, parameters, conn, output);
	}

	// Compile and run from a JasperDesign file object
	private InputStream compileAndRun(JasperDesign jasperDesign,
	        Map parameters, Connection conn, String output)
	        throws JRException, IOException {
		JasperReport jasperReport = compileReport(jasperDesign);
		return addParametersAndRun(jasperReport, parameters, conn, output);
	}

	public InputStream generateReport(Map<String, String> parameters,
	        Principal principal) throws StoreReportException {
		// Read once per call, so a log level change takes effect on the next report.
		this.isDebug = log.isDebugEnabled();
		/* check output format */
		String outputFormat = null;
		if (parameters.containsKey("format")) {
			outputFormat = parameters.get("format");
		}
		else {
			outputFormat = "pdf";
		}

		/* check parameters */
		try {
			// jrxml wins when both keys are present. The map becomes the report parameter map and
			// is modified with HOST, the file resolver and the global parameters, so it must be
			// mutable.
			if (parameters.containsKey("jrxml")) {
				// Use XML-definition
				return runReportFromJrxmlFile(
				        parameters.get("jrxml"), outputFormat,
				        parameters, principal);
			}
			if (parameters.containsKey("jasper")) {
				// Use jasper file
				return runReportFromJasperFile(
				        parameters.get("jasper"), outputFormat,
				        parameters, principal);
			}

			throw new StoreReportException(
			        "Either 'jrxml'- or 'jasper' parameter need to be defined.");

		} catch (SQLException | NamingException | IOException
		        | JRException exception) {
			// Checked failures become a StoreReportException with the original as cause. A
			// StoreReportException for a missing file passes through unwrapped.
			throw new StoreReportException(
			        "Report generation failed. " + exception.getMessage() + "\n",
			        exception);
		}
	}

	private void addGlobalParameters(Map<String, Object> masterParameters) {
		masterParameters.put("EC_DATABASE_NAME",
		        ECSessionContext.getSystemName());
		masterParameters.put("EC_USER_NAME",
		        ECSessionContext.getUserId());
	}

	public String getContentType() {
		return lastContentType;
	}

	public String getContentDisposition() {
		return lastContentDisposition;
	}

	/**
	 * args and viewEvent are not used. The document is serialized as UTF-8 XML and then passed
	 * through encodeUnicode.
	 */
	public String transformToString(Document data, Map args,
	        ViewEvent viewEvent) throws TransformerException {
		try {
			return TextResourceHelper
			        .encodeUnicode(XMLFormatHelper.toXml(data, "UTF-8"));
		} catch (IOException exception) {
			throw new TransformerException("xml-formatting failed", exception);
		}
	}

	private JasperReport compileReport(JasperDesign jasperDesign)
	        throws JRException {
		JRCompiler compiler = null;
		// Check if we should use a bsh or groovy compiler
		if ("groovy".equalsIgnoreCase(jasperDesign.getLanguage())) {
			compiler = new JRGroovyCompiler();
		}
		else {
			compiler = new JRBshCompiler();
		}
		return compiler.compileReport(jasperDesign);
	}

}
