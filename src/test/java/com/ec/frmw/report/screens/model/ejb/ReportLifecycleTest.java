/*
 * Drives one report of the example runnable through its life on the host: creation with parameters
 * and two items, generation, filling of the items by the external reporting simulator,
 * post-processing that merges them, then export and download. Each step is a separate run that
 * reads the database rows left by the previous step, so the tests call the actions in that order.
 * SQL is used between steps to force item states such as ERROR or an old creation date. A marking
 * pre-process class, registered through codes, records which items generation hands to it.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.frmw.report.screens.exception.ReportPreProcessException;

import host.HostTest;

/** Creating, generating, merging, exporting and downloading a report, run through the host. */
public class ReportLifecycleTest extends HostTest {

    private static final String PKG = "com.ec.frmw.report.screens.model.ejb.";
    /**
     * This file lies under the working folder, which matters because the simulator is expected to
     * refuse a file outside the server's home folder.
     */
    private static final String PDF = "file:src/main/resources/com/ec/frmw/report/screens/test.pdf";

    /** Records the items it is run for. */
    public static class MarkingPreProcess implements ReportPreProcess {
        /**
         * The field is static because the pre-process is registered only by class name in the
         * codes table, so the test never holds the instance. It persists across tests in the same
         * JVM, which is why the test clears it before use.
         */
        static final List<ReportItem> RUN = new ArrayList<ReportItem>();

        @Override
        public String execute(ReportItem reportItem) throws ReportPreProcessException {
            RUN.add(reportItem);
            return "marked";
        }
    }

    @Before
    public void loadRunnable() throws Exception {
        sqlFile("example/report.sql");
    }

    /**
     * The database numbers reports, so the highest number is taken as the report just created.
     * This holds because each test creates its reports one at a time.
     */
    private String createReport() throws Exception {
        String out = run(PKG + "CreateReportGenerationAction", "--args", "example/create-args.xml");
        assertTrue(out, out.contains("status: 0"));
        return value("select max(report_no) from report");
    }

    /** Creates, generates and fills the items of a report; returns its number. */
    private String generatedItems(String url) throws Exception {
        String reportNo = createReport();
        run(PKG + "GenerateReportAction", "REPORT_NO=" + reportNo);
        // Each simulator run handles one pending item, as simulatorFillsThePendingItem shows, so
        // two runs are needed to fill both items of the example runnable.
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + url);
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + url);
        return reportNo;
    }

    private String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns a file URI rather than the plain path used by the shared helper, because the
        // simulator takes a url argument.
        return f.toURI().toString();
    }

    @Test
    public void createReportGenerationStoresReportParametersAndItems() throws Exception {
        String reportNo = createReport();
        assertEquals("NEW", value("select status from report where report_no = ?", reportNo));
        assertEquals("2026-11-01T00:00:00", value("select parameter_value from report_param where report_no = ? and parameter_name = 'REPORT_DATE'", reportNo));
        // Items are numbered by exec_order from 0, and each carries its own report definition, 10
        // or 11.
        assertEquals("[[0, NEW, 10], [1, NEW, 11]]", rows("select exec_order, status, report_definition_no from report_item where report_no = ? order by exec_order", reportNo).toString());
        // Item 1's parameters are split by source table: FORMAT comes from the report parameters
        // and Report Name from the system parameters.
        assertEquals("[[REPORT_PARAM, FORMAT, pdf], [REPORT_SYSTEM_PARAM, Report Name, detail.rpt]]",
                rows("select source_table_no, parameter_name, parameter_value from report_item_param where report_no = ? and exec_order = 1 order by 1, 2", reportNo).toString());
    }

    @Test
    public void createReportGenerationRefusesARunnableThatIsNotANumber() throws Exception {
        String args = new File(dir, "args.xml").getPath();
        // The only argument is the runnable value "monthly", so the refusal must come from the
        // number check before anything is stored; the later count of zero reports confirms this.
        Files.write(new File(args).toPath(), "<action><arg name=\"REPORT_RUNABLE\" value=\"monthly\"/></action>".getBytes(StandardCharsets.UTF_8));
        try {
            run(PKG + "CreateReportGenerationAction", "--args", args);
            fail("a runnable that is not a number was accepted");
        } catch (BusinessActionExecuteException e) {
            assertEquals("REPORT_RUNABLE parameter was not a number.", e.getMessage());
        }
        assertEquals("0", value("select count(*) from report"));
    }

    @Test
    public void generateRunsPreProcessAndLeavesExternalItemsPending() throws Exception {
        // The pre-process is registered as a code whose alt_code is the class name. It is attached
        // by a PREPROCESS parameter only to definition 11, so only the item with exec order 1
        // should reach it.
        sql("INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('REPORT_PREPROCESS_CLASS', 'MARK', '" + MarkingPreProcess.class.getName() + "');\n"
                + "INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)"
                + " VALUES (11, 'PREPROCESS', DATE '2026-01-01', 'EC_CODE_TYPE', 'REPORT_PREPROCESS_CLASS', 'MARK');");
        MarkingPreProcess.RUN.clear();
        String reportNo = createReport();

        String out = run(PKG + "GenerateReportAction", "REPORT_NO=" + reportNo);

        assertTrue(out, out.contains("status: 0"));
        assertEquals(1, MarkingPreProcess.RUN.size());
        assertEquals(1L, MarkingPreProcess.RUN.get(0).getExecuteOrder());
        // Generation leaves the item NEW for the external system and stores the command text that
        // system gets: report parameters first, then system parameters, with the Report Name value
        // under the key STRING.
        assertEquals("[[NEW, [Report parameters]\nFORMAT=pdf\n[Report system parameters]\nSTRING=detail.rpt\n]]",
                rows("select status, external_command from report_item where report_no = ? and exec_order = 1", reportNo).toString());
        // The report stays NEW while its items are still pending.
        assertEquals("NEW", value("select status from report where report_no = ?", reportNo));
    }

    @Test
    public void simulatorFillsThePendingItem() throws Exception {
        String reportNo = createReport();
        run(PKG + "GenerateReportAction", "REPORT_NO=" + reportNo);

        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + file("a.txt", "first"));
        // The first run fills item 0 with the five bytes of "first". The second run has no url to
        // read, so item 1 is expected in ERROR with empty content.
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction");

        assertEquals("[[0, GENERATED, 5], [1, ERROR, 0]]",
                rows("select exec_order, status, length(report_content) from report_item where report_no = ? order by exec_order", reportNo).toString());

        // a file outside the server's home folder is not read
        File outside = File.createTempFile("outside", ".txt");
        Files.write(outside.toPath(), "elsewhere".getBytes(StandardCharsets.UTF_8));
        // Item 1 is reset to NEW so that the simulator picks it up again, this time with a temp
        // file URL.
        sql("UPDATE report_item SET status = 'NEW' WHERE report_no = " + reportNo + " AND exec_order = 1;");
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + outside.toURI());
        assertEquals("[[ERROR, 0]]", rows("select status, length(report_content) from report_item where report_no = ? and exec_order = 1", reportNo).toString());
    }

    @Test
    public void postProcessingMergesPdfItemsExportsAndDownloads() throws Exception {
        String reportNo = generatedItems(PDF);
        // The exported file is expected directly in this folder, named after the runnable and the
        // report number.
        sql("UPDATE report SET export_path = '" + dir.getPath() + File.separator + "' WHERE report_no = " + reportNo + ";");

        run(PKG + "ReportPostProcessorJob");

        // After the merge the report holds a single pdf with gzip_ind Y, and its items are
        // deleted.
        assertEquals("[[GENERATED, pdf, Y]]", rows("select status, format_code, gzip_ind from report where report_no = ?", reportNo).toString());
        assertEquals("0", value("select count(*) from report_item where report_no = ?", reportNo));
        try (PDDocument exported = PDDocument.load(new File(dir, "Monthly Production_" + reportNo + ".pdf"))) {
            // Two pages are expected from the two items, both filled with the same test pdf.
            assertEquals(2, exported.getNumberOfPages());
        }
        File out = new File(dir, "download.pdf");
        String printed = run("com.ec.frmw.report.screens.model.web.DownloadGeneratedReport", "FORMAT=pdf", "REPORT_NO=" + reportNo, "--out", out.getPath());
        assertTrue(printed, printed.contains("content type: application/pdf"));
        // The download name is built from the report date, whereas the export file name uses the
        // report number.
        assertTrue(printed, printed.contains("disposition: attachment; filename=Monthly Production_2026-11-01.pdf ;"));
        try (PDDocument downloaded = PDDocument.load(out)) {
            assertEquals(2, downloaded.getNumberOfPages());
        }
    }

    @Test
    public void mergerFollowsTheItemFormats() throws Exception {
        // Every FORMAT definition parameter is set to txt, so both items are text. Text items are
        // expected to be joined in exec order, which gives the doubled line.
        sql("UPDATE report_definition_param SET parameter_value = 'txt' WHERE parameter_name = 'FORMAT';");
        String simple = generatedItems(file("a.txt", "same text\n"));
        run(PKG + "ReportPostProcessorJob");
        File out = new File(dir, "simple.txt");
        String printed = run("com.ec.frmw.report.screens.model.web.DownloadGeneratedReport", "FORMAT=txt", "REPORT_NO=" + simple, "--out", out.getPath());
        assertEquals("same text\nsame text\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertTrue(printed, printed.contains("content type: text/plain"));

        // Definition 10 is set back to pdf while 11 stays txt, so the formats differ. The merger
        // is then expected to pack the items into a zip with entries named by runnable and exec
        // order, and gzip_ind stays null.
        sql("UPDATE report_definition_param SET parameter_value = 'pdf' WHERE report_definition_no = 10 AND parameter_name = 'FORMAT';");
        String zip = createReport();
        run(PKG + "GenerateReportAction", "REPORT_NO=" + zip);
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + PDF);
        run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction", "url=" + file("b.txt", "text item"));
        run(PKG + "ReportPostProcessorJob");
        assertEquals("[[GENERATED, null]]", rows("select status, gzip_ind from report where report_no = ?", zip).toString());
        List<String> names = new ArrayList<String>();
        File zipFile = new File(dir, "report.zip");
        run("com.ec.frmw.report.screens.model.web.DownloadGeneratedReport", "FORMAT=zip", "REPORT_NO=" + zip, "--out", zipFile.getPath());
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(zipFile.toPath())))) {
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertEquals("[Monthly Production_0.pdf, Monthly Production_1.txt]", names.toString());
    }

    @Test
    public void postProcessingSetsErrorForAFailedOrTimedOutItem() throws Exception {
        String failed = createReport();
        run(PKG + "GenerateReportAction", "REPORT_NO=" + failed);
        // Only item 1 is forced to ERROR while item 0 is still NEW, yet the job is expected to
        // cancel the whole report and store the message on it.
        sql("UPDATE report_item SET status = 'ERROR' WHERE report_no = " + failed + " AND exec_order = 1;");
        try {
            run(PKG + "ReportPostProcessorJob");
            fail("an item in ERROR was post-processed");
        } catch (BusinessActionExecuteException e) {
            assertEquals("Post processing is cancelled.", e.getMessage());
        }
        assertEquals("[[ERROR, Post processing is cancelled.]]", rows("select status, error_msg from report where report_no = ?", failed).toString());

        String late = createReport();
        run(PKG + "GenerateReportAction", "REPORT_NO=" + late);
        // A run right after generation, with items still NEW, leaves the report NEW, so pending
        // items are waited for rather than failed.
        run(PKG + "ReportPostProcessorJob");
        assertEquals("NEW", value("select status from report where report_no = ?", late));
        // Backdating the items' creation by a day is expected to exceed the timeout, so the next
        // run fails the report instead of waiting.
        sql("UPDATE report_item SET created_date = sysdate - 1 WHERE report_no = " + late + ";");
        try {
            run(PKG + "ReportPostProcessorJob");
            fail("a timed-out item was waited for");
        } catch (BusinessActionExecuteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("has got timeout"));
        }
        assertEquals("ERROR", value("select status from report where report_no = ?", late));
    }
}
