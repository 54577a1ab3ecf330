/*
 * Checks the scheduled generation action, which generates the auto-scheduled runnables of a report
 * group. The schedule number, printer and send flag come from the arguments and are copied onto
 * the report. Only arguments registered as macros of the scheduled action replace runnable
 * parameters. Before each test a second runnable, 2, is added to group MONTHLY with
 * auto_schedule_ind N, next to the example data.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class ScheduledGenerationTest extends ExternalItemsHostTest {

    @Before
    public void autoScheduledRunnable() throws Exception {
        sqlFile("example/report.sql");
        sqlFile("example/report-set.sql");
        // Runnable 2 is in the same group but not auto-scheduled, so the single report expected
        // below must come from runnable 1.
        sql("insert into report_runable (report_runable_no, rep_group_code, name, auto_schedule_ind) values (2, 'MONTHLY', 'On demand', 'N');\n"
                + "insert into report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)"
                + " values (2, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', '2026-11-01T00:00:00')");
    }

    @Test
    public void generatesAutoScheduledRunnablesWithTheirSchedule() throws Exception {
        // The --scheduler value 7 is expected as schedule_no on the report, and PRINTER and
        // SEND_MSG as its printer path and send flag.
        String out = run(E + "GenerateReportActionScheduled", "REPORT=MONTHLY", "PRINTER=OFFICE_2", "SEND_MSG=Y", "--scheduler", "7");

        assertTrue(out, out.contains("status: 0\ntext: Generated report successfully. Report No = 1 reportVersion = 2026-01-01T00:00:00\n"));
        assertEquals(Collections.singletonList(Arrays.asList("1", "NEW", "7", "OFFICE_2", "Y")),
                rows("select report_runable_no, status, schedule_no, printer_path, send_ind from report"));

        fillExternalItems();
        // Once the items are filled, the report is expected to be printed to OFFICE_2 and sent,
        // with its print and send dates set.
        assertEquals(Arrays.asList("GENERATED", "7", "TRUE", "TRUE"),
                rows("select status, schedule_no, print_date is not null, send_date is not null from report").get(0));
        assertTrue(new File(dir, "spool/OFFICE_2/EC_Report_1_print_job.pdf").isFile());
        assertTrue(new File(dir, "outbox/1/message.txt").isFile());
    }

    @Test
    public void onlyRegisteredMacrosReplaceRunableParameters() throws Exception {
        // ReportEngineScheduled has REPORT_DATE and FORMAT parameters, but only REPORT_DATE has a
        // macro row for instance 1, so only that one should replace the runnable's value.
        sql("insert into business_action (business_action_no, name) values (1, 'ReportEngineScheduled');\n"
                + "insert into action_parameter (action_parameter_no, business_action_no, name) values (1, 1, 'REPORT_DATE');\n"
                + "insert into action_parameter (action_parameter_no, business_action_no, name) values (2, 1, 'FORMAT');\n"
                + "insert into action_instance_value (action_instance_no, action_parameter_no) values (1, 1);\n"
                + "insert into action_instance_macro (action_instance_no, action_parameter_no) values (1, 1)");

        run(E + "GenerateReportActionScheduled", "REPORT=MONTHLY", "REPORT_DATE=2026-12-01T00:00:00", "FORMAT=xls", "--scheduler", "7");

        assertEquals(Arrays.asList("2026-12-01 00:00:00", "2026-12-01T00:00:00"),
                rows("select r.report_date, p.parameter_value from report r, report_param p where p.report_no = r.report_no").get(0));
        // FORMAT=xls has no macro row, so no item parameter is expected to take that value.
        assertEquals("0", value("select count(*) from report_item_param where parameter_value = 'xls'"));
    }
}
