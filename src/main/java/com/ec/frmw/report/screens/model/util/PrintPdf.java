/*
 * Prints a PDF on a named printer by first turning it into PostScript with an external
 * pdftops.exe. The stream constructor copies the PDF into a fixed working folder as reportId.pdf
 * and sets reportId.ps as the output; printDocument then runs the converter, waits for it, looks
 * up the print service by name and sends the .ps file. cleanUp deletes both files afterwards.
 * Every failure along the way is only logged at debug level, so callers get no error.
 */
package com.ec.frmw.report.screens.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.log4j.Logger;

public class PrintPdf {

	private String inputFileName;
	private String outputFileName;
	/**
	 * Working folder for both the .pdf and .ps files; two reports with the same reportId use the
	 * same file names.
	 */
	private static final String PATH = "C:\\projects\\server print";
	private static final String PDF_TO_PS_TOOL_PATH = PATH
			+ "\\" + "pdftops.exe";
	private static final Logger log = Logger.getLogger(PrintPdf.class);

	public PrintPdf() {
	}

	/**
	 * The whole stream is copied to disk here; the stream is not closed, so the caller keeps
	 * ownership of it.
	 */
	public PrintPdf(InputStream report, String reportId) {
		inputFileName = PATH + "\\" + reportId + ".pdf";
		outputFileName = PATH + "\\" + reportId + ".ps";

		inputStreamToFile(report, inputFileName);
	}

	public void setInputFileName(String inputFileName) {
		this.inputFileName = inputFileName;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	private void setOuputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	/**
	 * Nothing is printed, and nothing is logged, when no print service matches the name.
	 */
	public void printDocument(String printer) {

		try {
			convertPdfToPostScript();
			PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
			// AUTOSENSE lets the print service detect the document type from the bytes it
			// receives.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

			PrintService service = null;

			service = getPrintServiceFromName(printer);

			if (service != null) {
				if (log.isDebugEnabled()) {
					log.debug("about to print " + getOutputFileName()
							+ " on " + service.getName());
				}

				DocPrintJob job = service.createPrintJob();


				try (FileInputStream fis = new FileInputStream(new File(getOutputFileName()))) {

					DocAttributeSet das = new HashDocAttributeSet();
					Doc doc = new SimpleDoc(fis, flavor, das);
					job.print(doc, pras);
				}

			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to print document on printer " + printer, e);
			}
		}
	}

	protected void convertPdfToPostScript() {
		if (log.isDebugEnabled()) {
			log.debug("about to convert pdf to postcript");
		}

		try {
			Runtime runTime = Runtime.getRuntime();
			Process process = null;

			// Each path is wrapped in double quotes, as PATH itself contains a space; the command
			// reads tool, input file, output file.
			String command = "\"" + PDF_TO_PS_TOOL_PATH + "\" " + "\""
					+ getInputFileName() + "\" " + "\"" + getOutputFileName()
					+ "\"";

			if (log.isDebugEnabled()) {
				log.debug("Executing " + command);
			}

			process = runTime.exec(command);
			// the postscript file must be complete before it is printed
			process.waitFor();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to convert pdf to postscript", e);
			}
		}
	}

	/**
	 * Both names must be set, as the stream constructor does, since File rejects a null name with
	 * NullPointerException; delete results are ignored, so missing files raise no error.
	 */
	public void cleanUp() {
		if (log.isDebugEnabled()) {
			log.debug("deleting: " + inputFileName);
		}
		File pdfFile = new File(inputFileName);
		pdfFile.delete();

		if (log.isDebugEnabled()) {
			log.debug("deleting: " + outputFileName);
		}
		File psFile = new File(outputFileName);
		psFile.delete();
	}

	private static PrintService getPrintServiceFromName(String printServiceName) {
		if (log.isDebugEnabled()) {
			log.debug("about to find printer service for given name: "
					+ printServiceName);
		}

		AttributeSet aset = new HashAttributeSet();
		// PrinterName is built with a null locale, and the lookup passes a null flavor, so
		// services of any flavor match on the name alone.
		aset.add(new PrinterName(printServiceName, null));

		PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, aset);

		if (ps.length > 0) {
			// Example: two services with the same name log a warning with count 2, and ps[0] is
			// used.
			if (ps.length > 1) {
				log.warn("There are more than one print services ("
						+ ps.length
						+ ")  defined for name "
						+ printServiceName
						+ " returning the first one");

			}
			if (log.isDebugEnabled()) {
				log.debug("found printer service");
			}
			return ps[0];
		}

		return null;
	}

	private void inputStreamToFile(InputStream input, String fileName) {
		if (log.isDebugEnabled()) {
			log.debug("about to write file: " + fileName);
		}

		try (FileOutputStream fos = new FileOutputStream(new File(fileName))){

			// Copies in 256-byte chunks; read never returns 0 for a non-empty buffer, so the > 0
			// test stops only at end of stream.
			byte[] buf = new byte[256];
			int read = 0;

			while ((read = input.read(buf)) > 0) {
				fos.write(buf, 0, read);
			}

		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to write stream to file", e);
			}
		}
	}

}
