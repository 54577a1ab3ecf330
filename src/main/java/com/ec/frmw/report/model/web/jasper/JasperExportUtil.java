/*
 * Exports a filled JasperPrint to PDF, HTML, XML, XLS, CSV, text or RTF, or sends it to a printer.
 * Each stream method builds one exporter, applies options found by name in the parameters map,
 * sets the print and the output target, and then runs the export. Each file method opens the file,
 * delegates to its stream method and closes the file afterwards. HTML export also writes the
 * report's images into a temporary resource folder and records them in TempFileCache under the
 * session id. Options missing from the map stay at the exporter's defaults, except where a method
 * supplies its own default.
 */
package com.ec.frmw.report.model.web.jasper;

import com.ec.eccore.util.ResourceHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.JRXmlExporterParameter;

import org.apache.log4j.Logger;

public class JasperExportUtil {

	private Logger log = Logger.getLogger(JasperExportUtil.class.getName());
	/**
	 * The same string serves two purposes: it is resolved as a resource path to the temp directory
	 * on disk, and it is the URL prefix for images in the HTML output.
	 */
	private final String URL_TEMP = "/com.ec.frmw.report/tmp/";
	private Map<String, Object> parameters;

	/**
	 * The map is kept by reference and read again on every export, so changes made to it later
	 * affect later exports.
	 */
	JasperExportUtil(Map<String, Object> params) {
		parameters = params; // let it throw nullpointer if param null
	}

	public void exportToPdfFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {
		try ( FileOutputStream out = new FileOutputStream(outFile) ) {
			exportToPdfStream(jasperPrint,out);
		}
	}

	public void exportToPdfStream(JasperPrint jasperPrint, OutputStream out)
			throws JRException, IOException {
		JRPdfExporter exporter = new JRPdfExporter();
		setCommonParameters(exporter);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.exportReport();
	}

	public void exportToHtmlFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {

		try ( FileOutputStream out = new FileOutputStream(outFile) ) {
			exportToHtmlStream(jasperPrint, out,"");
		} 
	}

	public void exportToHtmlStream(JasperPrint jasperPrint, OutputStream out,
			String sessionId) throws JRException, IOException   {
		
		// The session's unique prefix is placed in front of every image name, both in the image
		// URI and in the file name on disk. This keeps the links in the HTML matching the files
		// written below.
		TempFileCache fileCache = TempFileCache.getInstance();
		String uniquePrefix = fileCache.getUniquePrefix(sessionId);
		fileCache.cleanSessionCache(sessionId);

		String fileNameDir = ResourceHelper.getInstance().getResourceAsFile(URL_TEMP).getAbsolutePath();
		String imageUrlPrefix = URL_TEMP;
		if (log.isDebugEnabled()) {
			log.debug("Output to: " + fileNameDir);
			log.debug("Prefix/url:" + imageUrlPrefix);
		}
		// Closing this PrintWriter at the end of the block also closes the caller's stream.
		try ( Writer printWriter = new PrintWriter(out);) {
				JRHtmlExporter exporter = new JRHtmlExporter();
				// The text options here also accept a key with the "RetrieveArgs." prefix. The
				// boolean options below accept only the bare name.
				maySetParameter(exporter,
						JRHtmlExporterParameter.BETWEEN_PAGES_HTML,
						"BETWEEN_PAGES_HTML");
				maySetParameter(exporter, JRHtmlExporterParameter.HTML_FOOTER,
						"HTML_FOOTER");
				maySetParameter(exporter, JRHtmlExporterParameter.HTML_HEADER,
						"HTML_HEADER");
				maySetParameterBool(
						exporter,
						JRHtmlExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,
						"IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS");
				maySetParameterBool(exporter,
						JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
						"IS_USING_IMAGES_TO_ALIGN");
				maySetParameterBool(exporter,
						JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND,
						"IS_WHITE_PAGE_BACKGROUND");
				maySetParameterBool(exporter,
						JRHtmlExporterParameter.IS_WRAP_BREAK_WORD,
						"IS_WRAP_BREAK_WORD");
				exporter.setParameter(JRExporterParameter.JASPER_PRINT,
						jasperPrint);

				exporter.setParameter(JRExporterParameter.OUTPUT_WRITER,
						printWriter);
				setCommonParameters(exporter);

				// During exportReport the exporter fills imagesMap with each image's bytes, keyed
				// by image name. The loop below must therefore run after the export.
				Map<String, Object> imagesMap = new HashMap<String, Object>();
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP,imagesMap);
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,imageUrlPrefix + uniquePrefix);
				exporter.exportReport();
	
				Iterator<String> imageIterator = imagesMap.keySet().iterator();
				while (imageIterator.hasNext()) {
					String imageName = imageIterator.next();
					byte[] imageData = (byte[]) imagesMap.get(imageName);
					// A prefix of "p_" and an image named "img1" produce the file fileNameDir +
					// "/p_img1", which the HTML links as URL_TEMP + "p_img1".
					String imageFileName = fileNameDir + '/' + uniquePrefix
							+ imageName;
					try ( OutputStream outImage = new FileOutputStream(
							imageFileName);) {
							outImage.write(imageData);
					} 
					// Each written file is recorded under the session id, the same id that
					// cleanSessionCache receives at the start of an export.
					fileCache.addFile(sessionId, imageFileName);
				}
			} 
	}

	public void exportToXmlStream(JasperPrint jasperPrint, OutputStream out,
			String sessionId) throws JRException, IOException {

		TempFileCache fileCache = TempFileCache.getInstance();
		// XML export clears the session's cache entries like HTML export does, but it writes no
		// image files itself.
		fileCache.cleanSessionCache(sessionId);

		String fileNameDir = ResourceHelper.getInstance().getResourceAsFile(URL_TEMP).getAbsolutePath();
		String imageUrlPrefix = URL_TEMP;
		if (log.isDebugEnabled()) {
			log.debug("Output to: " + fileNameDir);
			log.debug("Prefix/url:" + imageUrlPrefix);
		}

		try ( Writer printWriter = new PrintWriter(out) ) {
			JRXmlExporter exporter = new JRXmlExporter();
			// Images are embedded only when IS_EMBEDDING_IMAGES holds "true" in any letter case.
			maySetParameterBool(exporter,JRXmlExporterParameter.IS_EMBEDDING_IMAGES,"IS_EMBEDDING_IMAGES");
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, printWriter);
            setCommonParameters(exporter);
            exporter.exportReport();
        }
    }

	public void exportToXlsFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {
		try ( FileOutputStream out = new FileOutputStream(outFile) ) {
			exportToXlsStream(jasperPrint,out);
		} 
	}

	public void exportToXlsStream(JasperPrint jasperPrint, OutputStream out)
			throws JRException, IOException {
		JRXlsExporter exporter = new JRXlsExporter();
		// These three flags are always set. With no map entry, all pages go on one sheet, empty
		// rows are removed and the background is white. A map value other than "true" in any case
		// counts as false.
		setParameter(exporter, JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, "IS_ONE_PAGE_PER_SHEET", false);
		setParameter(exporter, JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,"IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS", true);
		setParameter(exporter, JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, "IS_WHITE_PAGE_BACKGROUND", true);
		setCommonParameters(exporter);

		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.exportReport();
	}

	public void exportToCsvFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {
		try ( FileOutputStream out = new FileOutputStream(outFile); ) {
			exportToCsvStream(jasperPrint, out);
		} 
	}

	public void exportToCsvStream(JasperPrint jasperPrint, OutputStream out)
			throws JRException, IOException {
		JRCsvExporter exporter = new JRCsvExporter();
		// The separator comes from "CSV_FIELD_SEPARATOR" or "RetrieveArgs.CSV_FIELD_SEPARATOR".
		// The UTF-8 encoding is set after the common options, so it overrides any
		// CHARACTER_ENCODING entry.
		maySetParameter(exporter, JRCsvExporterParameter.FIELD_DELIMITER,"CSV_FIELD_SEPARATOR");
		setCommonParameters(exporter);

		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, "UTF-8");
		exporter.exportReport();
	}

	public void exportToTextFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {
		try ( FileOutputStream out = new FileOutputStream(outFile) ) {
			exportToTextStream(jasperPrint,out);
		} 
	}

	public void exportToTextStream(JasperPrint jasperPrint, OutputStream out)
			throws JRException, IOException {
		JRTextExporter exporter = new JRTextExporter();
		// The default text grid is 80 columns by 57 lines, with character cells 5 wide and 8 high.
		// Map values replace these defaults and must parse as integers, or NumberFormatException
		// is thrown.
		setParameter(exporter, JRTextExporterParameter.PAGE_WIDTH,"PAGE_WIDTH", 80);
		setParameter(exporter, JRTextExporterParameter.PAGE_HEIGHT,"PAGE_HEIGHT", 57);
		setParameter(exporter, JRTextExporterParameter.CHARACTER_HEIGHT,"CHARACTER_HEIGHT", 8);
		setParameter(exporter, JRTextExporterParameter.CHARACTER_WIDTH,"CHARACTER_WIDTH", 5);
		maySetParameter(exporter,JRTextExporterParameter.BETWEEN_PAGES_TEXT,"BETWEEN_PAGES_TEXT");
		setCommonParameters(exporter);

		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		exporter.exportReport();
	}

	private void exportToRTFFile(JasperPrint jasperPrint, String outFile)
			throws JRException, IOException   {
		try ( FileOutputStream out = new FileOutputStream(outFile) ) {
			exportToRTFStream(jasperPrint, out);
		} 
	}

	public void exportToRTFStream(JasperPrint jasperPrint, OutputStream out)
			throws JRException, IOException {
		JRRtfExporter exporter = new JRRtfExporter();
		setCommonParameters(exporter);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);

		exporter.exportReport();
	}

	public void exportToPrinter(JasperPrint jasperPrint) throws JRException {
		// false means the report prints without showing a print dialog.
		JasperPrintManager.printReport(jasperPrint, false);
	}

	/**
	 * The value must be a String holding an integer. Other text throws NumberFormatException, and
	 * a value of another type throws ClassCastException. Unlike maySetParameter, this method has
	 * no "RetrieveArgs." fallback. It logs at debug level even when the value is missing.
	 */
	private void maySetParameterInt(JRExporter exporter, JRExporterParameter param, String paramName)  {
		Object value = parameters.get(paramName);
		log.debug("Look for param: " + paramName + " = " + value);
		if (value != null) {
			exporter.setParameter(param, new Integer(((String) value)));
		}
	}

	/**
	 * Tries the bare name first and then the prefixed one, for example "HTML_HEADER" and then
	 * "RetrieveArgs.HTML_HEADER". The value is passed to the exporter unconverted.
	 */
	private void maySetParameter(JRExporter exporter,JRExporterParameter param, String paramName) {
		Object value = parameters.get(paramName);
		if (value == null) {
			paramName = "RetrieveArgs." + paramName;
			value = parameters.get(paramName);
		}
		if (value != null) {
			exporter.setParameter(param, value);
		}
	}

	/**
	 * Only the bare name is checked. "true" in any case gives true, and any other string gives
	 * false.
	 */
	private void maySetParameterBool(JRExporter exporter,JRExporterParameter param, String paramName) {
		Object value = parameters.get(paramName);
		if (value != null) {
			exporter.setParameter(param, new Boolean(((String) value)));
		}
	}

	/**
	 * Unlike the maySet methods, this always sets the parameter. It parses the map value as an
	 * integer, or uses defValue when the map has no entry.
	 */
	private void setParameter(JRExporter exporter, JRExporterParameter param, String paramName, int defValue)  {
		Object value = parameters.get(paramName);
		if (value != null) {
			exporter.setParameter(param, new Integer(((String) value)));
		} else {
			exporter.setParameter(param, new Integer(defValue));
		}
	}

	/**
	 * Always sets the parameter, using defValue when the key is absent. A present value other than
	 * "true" in any case gives false.
	 */
	private void setParameter(JRExporter exporter, JRExporterParameter param, String paramName, boolean defValue) {
		Object value = parameters.get(paramName);
		if (value != null) {
			exporter.setParameter(param, new Boolean(((String) value)));
		} else {
			exporter.setParameter(param, new Boolean(defValue));
		}
	}

	/**
	 * Every exporter applies these options. The page indexes and offsets must be integer strings,
	 * and only the encoding accepts a "RetrieveArgs." key.
	 */
	private void setCommonParameters(JRExporter exporter) {
		maySetParameter(exporter, JRExporterParameter.CHARACTER_ENCODING,"CHARACTER_ENCODING");
		maySetParameterInt(exporter, JRExporterParameter.START_PAGE_INDEX,"START_PAGE_INDEX");
		maySetParameterInt(exporter, JRExporterParameter.END_PAGE_INDEX,"END_PAGE_INDEX");
		maySetParameterInt(exporter, JRExporterParameter.OFFSET_X, "OFFSET_X");
		maySetParameterInt(exporter, JRExporterParameter.OFFSET_Y, "OFFSET_Y");
		maySetParameterInt(exporter, JRExporterParameter.PAGE_INDEX, "PAGE_INDEX");
	}

}
