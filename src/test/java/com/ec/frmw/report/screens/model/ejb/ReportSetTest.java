/*
 * Covers report set generation on the host: creating a set generation from an argument file,
 * generating its reports, printing and sending them, and the refusals and errors along that path.
 * The example runnable and set are loaded before each test. Generated items are filled through the
 * shared simulator helper before the print and send output in the test folder is checked.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ReportSetTest extends ExternalItemsHostTest {

    @Before
    public void reportSet() throws Exception {
        sqlFile("example/report.sql");
        sqlFile("example/report-set.sql");
    }

    @Test
    public void createsGeneratesAndSendsSetGeneration() throws Exception {
        String out = run(E + "CreateReportSetGenerationAction", "--args", "example/report-set-args.xml");
        // The action returns the new generation's sequence number as a retrieve argument, and
        // later steps pass that number back as REPORT_SET_GEN_SEQ_NO or SEQ_NO.
        assertTrue(out, out.contains("status: 0") && out.contains("RetrieveArgs.REPORT_SET_GEN_SEQ_NO=1"));
        assertEquals(Arrays.asList("1", "NEW", "2026-10-01 00:00:00", "2026-11-02 06:00:00"),
                rows("select report_set_no, status, report_date, scheduled_time from report_set_generation where seq_no = 1").get(0));
        // The report created for the set records set reference 10 and takes its printer path and
        // report date from the set.
        assertEquals(Arrays.asList("1", "10", "OFFICE_1", "2026-10-01 00:00:00"),
                rows("select report_no, report_set_rep_ref_no, printer_path, report_date from report where report_set_seq_no = 1").get(0));

        out = run(E + "GenerateReportSetAction_V2", "REPORT_SET_GEN_SEQ_NO=1");
        assertTrue(out, out.contains("status: 0\ntext: Report set was generated successfully."));
        assertEquals("GENERATED", value("select status from report_set_generation where seq_no = 1"));
        assertNotNull(value("select generation_started from report_set_generation where generation_finished is not null"));
        fillExternalItems();
        // The print file only appears once the items are filled. It is placed under spool and the
        // printer name, and named with the report number.
        assertTrue(new File(dir, "spool/OFFICE_1/EC_Report_1_print_job.pdf").isFile());

        // The send action takes an event document carrying the generation sequence number, built
        // by the shared doc helper.
        out = run(E + "SendReportSetAction", "--doc", doc("SEQ_NO", "1"));
        assertTrue(out, out.contains("status: 0"));
        assertTrue(new File(dir, "outbox/1/Monthly Production_2026-10-01.pdf").isFile());
        assertEquals("1", value("select message_no from report_send_log where report_no = 1"));
    }

    @Test
    public void failedReportMarksSetGenerationError() throws Exception {
        run(E + "CreateReportSetGenerationAction", "--args", "example/report-set-args.xml");
        // Every item is pointed at a class that does not exist, so each report fails. The set
        // action is expected to answer status 1 and mark the generation ERROR rather than throw.
        sql("update report_item set job_instance_class = 'no.such.Job'");

        String out = run(E + "GenerateReportSetAction_V2", "REPORT_SET_GEN_SEQ_NO=1");

        assertTrue(out, out.contains("status: 1\ntext: Generation of report set finished with errors."));
        assertEquals("ERROR", value("select status from report_set_generation where generation_finished is not null"));
    }

    @Test
    public void refusesReportDateOutsideVersion() throws Exception {
        // Every set REPORT_DATE is moved before its version start, so creation is refused with
        // status 2 and no report is stored.
        sql("update report_set_param set parameter_value = '2025-06-01T00:00:00' where parameter_name = 'REPORT_DATE'");

        String out = run(E + "CreateReportSetGenerationAction", "--args", "example/report-set-args.xml");

        assertTrue(out, out.contains("status: 2\ntext: Report set generation has not been initiated. The navigator date (version date)"
                + " is not correct with respect to the date set on the report date parameter 'REPORT_DATE'."));
        assertEquals("0", value("select count(*) from report"));
    }

    @Test
    public void generatesSetFromInstantiatedOrCurrentParameters() throws Exception {
        String out = run(E + "InstantiateReportSetParametersAction", "RetrieveArgs.report_set.REPORT_SET=1",
                "RetrieveArgs.report_set_parameters.DAYTIME=2026-01-01T00:00:00");
        assertTrue(out, out.contains("RetrieveArgs.REPORT_SET_RUNSEQ_NO=1"));
        // Instantiation copies the two set parameters of that version into report_set_param_gen
        // under run sequence 1.
        assertEquals("2", value("select count(*) from report_set_param_gen where seq_no = 1"));
        // The live parameter is changed after instantiation to tell the two sources apart. The run
        // with REPORT_SET_RUNSEQ_NO should keep October, and the run without it should take
        // December.
        sql("update report_set_param set parameter_value = '2026-12-01T00:00:00' where parameter_name = 'REPORT_DATE'");

        out = run(E + "GenerateReportSetAction", "REPORT_SET=1", "REPORT_SET_VERSION=2026-01-01T00:00:00", "REPORT_SET_RUNSEQ_NO=1");
        assertTrue(out, out.contains("status: 0") && out.contains("Report Runable Monthly Production Complete"));
        run(E + "GenerateReportSetAction", "REPORT_SET=1", "REPORT_SET_VERSION=2026-01-01T00:00:00");

        assertEquals(Arrays.asList(Arrays.asList("1", "OFFICE_1", "2026-10-01 00:00:00"), Arrays.asList("2", "OFFICE_1", "2026-12-01 00:00:00")),
                rows("select report_no, printer_path, report_date from report order by report_no"));
    }
}
