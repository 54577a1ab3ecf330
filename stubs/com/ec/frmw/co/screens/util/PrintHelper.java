// Stand-in for the EC framework's server print helper: no printer is driven; the document is written as a PDF file into the spool folder <spool.dir>/<printer path>.
package com.ec.frmw.co.screens.util;

import com.ec.eccore.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;

public final class PrintHelper {

    private PrintHelper() {
    }

    /** Spools the document as &lt;job name&gt;.pdf (made unique) into the printer's folder and returns that file. */
    public static File print(String printerPath, PDDocument document, String jobName) throws PrintJobException {
        if (printerPath == null || printerPath.trim().isEmpty()) {
            throw new PrintJobException("No printer given for print job " + jobName);
        }
        if (document == null) {
            throw new PrintJobException("No document given for print job " + jobName);
        }
        String spoolDir = Settings.get("spool.dir");
        if (spoolDir == null) {
            throw new PrintJobException("Setting spool.dir is not set.");
        }
        File printerDir = new File(spoolDir, safeName(printerPath.trim(), "printer"));
        if (!printerDir.isDirectory() && !printerDir.mkdirs()) {
            throw new PrintJobException("Cannot create spool folder " + printerDir + " for printer " + printerPath);
        }
        String baseName = safeName(jobName, "print job");
        File file = new File(printerDir, baseName + ".pdf");
        for (int i = 2; file.exists(); i++) {
            file = new File(printerDir, baseName + "_" + i + ".pdf");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.save(out);
        } catch (IOException | COSVisitorException e) {
            file.delete();
            throw new PrintJobException("Cannot spool print job " + jobName + " to printer " + printerPath + ". " + e.getMessage(), e);
        }
        return file;
    }

    /** The name with every character other than letters, digits, '.', '-' and '_' replaced by '_'; never "." or "..". */
    static String safeName(String name, String fallback) {
        if (name == null || name.trim().isEmpty()) {
            return fallback;
        }
        String safe = name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.matches("\\.*")) {
            safe = safe.replace('.', '_');
        }
        return safe;
    }
}
