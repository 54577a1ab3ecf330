/*
 * Runs the report download classes through the host's run helper, which prints the content type
 * and disposition and writes the body to the --out file. The tests check both against the rows
 * loaded from example/downloads.sql before each test. They cover the zip of a report set, a
 * published attachment and a published report, refusals of bad parameters, and a test PDF served
 * from the classpath.
 */
package com.ec.frmw.report.screens.model.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.security.validation.ValidationException;

import host.HostTest;

/** The report downloads and the published report view, run through the example host. */
public class DownloadTest extends HostTest {

    /**
     * Target file of each download; rebuilt in rows before every test.
     */
    private File out;

    @Before
    public void rows() throws Exception {
        // Every test starts from these rows, which provide the report numbers, set number 7 and
        // attachment 5 used below.
        sqlFile("example/downloads.sql");
        out = new File(dir, "out");
    }

    @Test
    public void reportSetIsZipOfItsGeneratedReports() throws Exception {
        // SEQ_NO picks the report set whose generated reports are zipped into out.
        String printed = run(DownloadGeneratedReportSet.class.getName(), "SEQ_NO=7", "--out", out.getPath());
        assertTrue(printed, printed.contains("content type: application/zip"));
        assertTrue(printed, printed.contains("disposition: attachment; filename=reports.zip ;"));
        // LinkedHashMap keeps the zip's entry order, so the expected string also checks the order
        // of entries.
        Map<String, String> entries = new LinkedHashMap<String, String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(out))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                // ZipInputStream ends the stream at the end of the current entry, so toString
                // reads exactly one entry's text.
                entries.put(e.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
            }
        }
        // the gzipped report is unzipped; the failed report 103 is left out
        assertEquals("{1_Gas Sales_2026-11-01.txt=Gas sales for November\n, 2_Oil Production.txt=Oil production for November\n}",
                entries.toString());
    }

    @Test
    public void reportSetNeedsSequenceNumber() throws Exception {
        try {
            // With no SEQ_NO the download is refused with DownloadContentException; fail is
            // reached only if nothing is thrown.
            run(DownloadGeneratedReportSet.class.getName(), "--out", out.getPath());
            fail();
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("sequence number"));
        }
    }

    @Test
    public void publishedAttachmentAndReport() throws Exception {
        // PUBLICATION_TYPE=Y serves file attachment 5 unchanged, named by FILE_NAME.
        String printed = run(ViewPublishedReport.class.getName(), "PUBLICATION_TYPE=Y", "FILE_ATTACHMENT_NO=5",
                "FILE_NAME=volumes.xls", "--out", out.getPath());
        assertEquals("sheet,value\nA,1\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertTrue(printed, printed.contains("content type: application/vnd.ms-excel\ndisposition: attachment; filename=volumes.xls ;"));

        // PUBLICATION_TYPE=N serves report 101 in FORMAT, and the format becomes the extension:
        // FILE_NAME gas becomes gas.txt.
        printed = run(ViewPublishedReport.class.getName(), "PUBLICATION_TYPE=N", "REPORT_NO=101", "FILE_NAME=gas",
                "FORMAT=txt", "--out", out.getPath());
        assertEquals("Gas sales for November\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertTrue(printed, printed.contains("content type: text/plain\ndisposition: attachment; filename=gas.txt ;"));
    }

    @Test
    public void publishedReportRefusals() throws Exception {
        String view = ViewPublishedReport.class.getName();
        try {
            // A REPORT_NO that is not a plain number fails validation, and the ValidationException
            // arrives as the cause.
            run(view, "PUBLICATION_TYPE=N", "REPORT_NO=101 or 1=1", "FORMAT=txt");
            fail();
        } catch (DownloadContentException e) {
            assertTrue(e.getCause() instanceof ValidationException);
        }
        try {
            // An unknown publication type X is refused; the checked prefix is the exact text of
            // the message.
            run(view, "PUBLICATION_TYPE=X", "REPORT_NO=101");
            fail();
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unknow Publication Type"));
        }
        try { // no such report: its error, not a failure of cleanup
            run(view, "PUBLICATION_TYPE=N", "REPORT_NO=999", "FILE_NAME=x", "FORMAT=txt", "--out", out.getPath());
            fail();
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Not able to return input stream"));
        }
    }

    @Test
    public void pluggableTesterServesTestPdf() throws Exception {
        // The tester sets no content type, so the printed header shows null.
        String printed = run("com.ec.frmw.report.screens.test.PluggableDownloadContentTester", "--out", out.getPath());
        assertTrue(printed, printed.contains("content type: null"));
        // The expected bytes are read from the same classpath PDF and compared byte for byte.
        byte[] expected = IOUtils.toByteArray(getClass().getResourceAsStream("/com/ec/frmw/report/screens/test.pdf"));
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }
}
