/*
 * Checks that a generated report is mailed to the message distribution whose parameters match it
 * and is printed to a spool folder. The report actions run through the inherited host helpers, and
 * the tests then inspect the files written under dir and the report rows in the database. Every
 * test first brings a report to GENERATED, in one case step by step so that sending runs during
 * generation. A failed send or print is expected to keep the status GENERATED and leave the send
 * or print date empty.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;

public class SendAndPrintTest extends ExternalItemsHostTest {

    @Test
    public void sendsGeneratedReportToItsDistribution() throws Exception {
        generatedReport(null);
        // example/send.xml is the action's input document; run returns the printed output, which
        // carries a status line.
        String out = run(E + "SendReportAction", "--doc", "example/send.xml");

        // "status: 0" marks a completed send; sendWithoutMatchingDistributionFails expects
        // "status: 2" when no distribution matches.
        assertTrue(out, out.contains("status: 0"));
        // The first outgoing message is the folder outbox/1, which holds the message text and the
        // attachment; report_send_log ties message_no 1 back to it.
        File message = new File(dir, "outbox/1");
        String text = read(new File(message, "message.txt"));
        assertTrue(text, text.contains("Subject: Report Monthly Production for 2026-11-01T00:00:00"));
        assertTrue(text, text.contains("To: Distribution 100: Production readers"));
        // The attachment is named from the report name and period date, and its body must start
        // with the PDF header.
        assertTrue(read(new File(message, "Monthly Production_2026-11-01.pdf")).startsWith("%PDF"));
        // Only a completed send sets send_date and writes a send log row.
        assertNotNull(value("select send_date from report where report_no = 1"));
        assertEquals("1", value("select message_no from report_send_log where report_no = 1"));
    }

    @Test
    public void refusesReportNotGeneratedOrUnnamed() throws Exception {
        generatedReport(null);
        // doc builds the action's document from name/value pairs; a report with status NEW is
        // refused before anything is written.
        BusinessActionExecuteException e = assertThrows(BusinessActionExecuteException.class,
                () -> run(E + "SendReportAction", "--doc", doc("REPORT_NO", "1", "STATUS", "NEW")));
        assertEquals("Only reports with status = GENERATED can be sent.", e.getMessage());
        // Without REPORT_NO the action stops even though the status is GENERATED.
        e = assertThrows(BusinessActionExecuteException.class, () -> run(E + "SendReportAction", "--doc", doc("STATUS", "GENERATED")));
        assertEquals("Not able to resolve parameter REPORT_NO", e.getMessage());
        // Neither refusal creates the outbox folder, so both checks run before any message is
        // written.
        assertFalse(new File(dir, "outbox").exists());
    }

    @Test
    public void sendWithoutMatchingDistributionFails() throws Exception {
        generatedReport(null);
        // Renames the distribution's Report Name parameter so that no distribution matches report
        // 1.
        sql("update message_distr_param set parameter_value = 'Other' where parameter_name = 'Report Name'");

        String out = run(E + "SendReportAction", "--doc", "example/send.xml");

        // Unlike the refusals above, this failure is reported in the output rather than thrown.
        assertTrue(out, out.contains("status: 2"));
        assertTrue(out, out.contains("Sending of report 1 failed:\nNot able to send report. No message distribution matches"));
        // A failed send records nothing: no send date and no send log row.
        assertNull(value("select send_date from report where report_no = 1"));
        assertEquals("0", value("select count(*) from report_send_log"));
    }

    @Test
    public void sendFailureDuringPostProcessingIsKeptOnReport() throws Exception {
        // Points the outbox at a path that cannot serve as a folder, so that writing the message
        // fails.
        System.setProperty("outbox.dir", file("not-a-folder", "x"));
        sqlFile("example/report.sql");
        sqlFile("example/report-set.sql");
        run(E + "CreateReportGenerationAction", "--args", "example/create-args.xml");
        // send_ind is set between creation and generation so that sending runs as part of
        // generating the report.
        sql("update report set send_ind = 'Y'");
        run(E + "GenerateReportAction", "REPORT_NO=1");
        fillExternalItems();

        // The send failure does not change the status; its message is kept in error_msg.
        assertEquals("GENERATED", value("select status from report where report_no = 1"));
        String error = value("select error_msg from report where report_no = 1");
        assertTrue(error, error != null && error.startsWith("Not able to send report. "));
        assertNull(value("select send_date from report where report_no = 1"));
    }

    @Test
    public void printsPdfReportDuringPostProcessing() throws Exception {
        generatedReport("OFFICE_1");

        // The spool path joins the folder name passed to generatedReport with a file name built
        // from report number 1.
        File spooled = new File(dir, "spool/OFFICE_1/EC_Report_1_print_job.pdf");
        // try-with-resources closes the loaded PDF; the printed job must have two pages.
        try (PDDocument printed = PDDocument.load(spooled)) {
            assertEquals(2, printed.getNumberOfPages());
        }
        assertNotNull(value("select print_date from report where report_no = 1"));
    }

    @Test
    public void printFailureLeavesReportGenerated() throws Exception {
        // An unusable spool folder makes printing fail during post-processing.
        System.setProperty("spool.dir", file("not-a-folder", "x"));
        generatedReport("OFFICE_1");

        // A print failure keeps the status and sets no print date.
        assertEquals("GENERATED", value("select status from report where report_no = 1"));
        assertNull(value("select print_date from report where report_no = 1"));
    }
}
