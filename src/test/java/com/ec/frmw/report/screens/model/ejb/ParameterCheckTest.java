/*
 * Exercises the host's parameter check actions, each of which answers with a status and a text;
 * this test file expects 0 for a pass and 2 for a refusal. Every test starts from the example
 * runnable and report set, then changes parameter rows by SQL between runs, so the same check is
 * repeated against different version rows. The date checks compare REPORT_DATE with the window of
 * the version it belongs to. The access checks compare object parameters flagged for access
 * checking with the objects table, and a last check covers which report status may be published.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ParameterCheckTest extends ExternalItemsHostTest {

    private static final String GROUP = "RetrieveArgs.rep_admin_nav_nav.REP_GROUP_CODE=MONTHLY";
    private static final String SET = "RetrieveArgs.report_set.REPORT_SET=1";
    private static final String SET_DAYTIME = "RetrieveArgs.report_set_parameters.DAYTIME=2026-01-01T00:00:00";
    /**
     * This is the expected output for any refused object parameter. It only shows that ASSET was
     * refused, not which row or version caused the refusal.
     */
    private static final String NO_ACCESS = "status: 2\ntext: No access to parameter ASSET.\nReason:\nAccess Check is turned on";

    /**
     * Both example scripts are loaded before every test, since the checks read both runnable
     * parameters and report set parameters.
     */
    @Before
    public void reportSet() throws Exception {
        sqlFile("example/report.sql");
        sqlFile("example/report-set.sql");
    }

    /**
     * Output is matched by containment, so extra lines around the expected text do not fail a
     * test.
     */
    private void assertOut(String expected, String out) {
        assertTrue(out, out.contains(expected));
    }

    @Test
    public void reportDateMustLieInsideVersionWindow() throws Exception {
        String check = E + "CheckReportDateParameterAction";
        // The doc helper names its file after the argument count, so this four-argument document
        // is written to event4.xml.
        String version = doc("REPORT_RUNABLE_NO", "1", "DAYTIME", "2026-01-01T00:00:00");
        assertOut("status: 0\ntext: Parameter has correct values", run(check, GROUP, "--doc", version));
        // The check also accepts the runnable number and navigator date as retrieve arguments
        // instead of a document. With no extra REPORT_DATE version added yet, a December navigator
        // date passes.
        assertOut("status: 0", run(check, GROUP, "RetrieveArgs.runable_reports.REPORT_RUNABLE_NO=1", "RetrieveArgs.nav.DATE=2026-12-01T00:00:00"));

        // A version starting 2026-06-01 gives the checked 2026-01-01 version an end. The January
        // version's stored value is then expected to lie outside that window and be refused as not
        // valid for the currently selected version.
        sql("insert into report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)"
                + " values (1, 'REPORT_DATE', DATE '2026-06-01', 'BASIC_TYPE', 'DATE', '2026-06-01T00:00:00')");
        assertOut("status: 2\ntext: \n The selected value for the parameter REPORT_DATE is not valid for the currently selected version.",
                run(check, GROUP, "--doc", version));

        // Moving the January value before its version's start gives the other refusal. That
        // refusal also names the earliest allowed date, the version start 2026-01-01.
        sql("update report_runable_param set parameter_value = '2025-06-01T00:00:00' where daytime = DATE '2026-01-01'");
        assertOut("status: 2\ntext: \n The selected value for the parameter REPORT_DATE is not valid for this report.\n\n"
                + " With the current navigator date, the value for this parameter must be 2026-01-01 or later.", run(check, GROUP, "--doc", version));
    }

    @Test
    public void reportSetDateMustLieInsideVersionWindow() throws Exception {
        String check = E + "CheckReportSetDateParameterAction";
        // With the example set unchanged, the set's REPORT_DATE is accepted for the version given
        // by SET_DAYTIME.
        assertOut("status: 0\ntext: Parameter has correct values", run(check, SET, SET_DAYTIME));

        sql("insert into report_set_param (report_set_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)"
                + " values (1, 'REPORT_DATE', DATE '2026-06-01', 'BASIC_TYPE', 'DATE', '2026-06-01T00:00:00')");
        // A June version is added and the January value is moved to July, past the June start, so
        // the value falls outside the January window.
        sql("update report_set_param set parameter_value = '2026-07-01T00:00:00' where daytime = DATE '2026-01-01' and parameter_name = 'REPORT_DATE'");
        assertOut("status: 2\ntext: \n The selected value for the parameter REPORT_DATE is not valid for the currently selected version.",
                run(check, SET, SET_DAYTIME));

        // A value before the window start is refused with the shorter message; unlike the runnable
        // check, no navigator date line is asserted here.
        sql("update report_set_param set parameter_value = '2025-06-01T00:00:00' where daytime = DATE '2026-01-01' and parameter_name = 'REPORT_DATE'");
        assertOut("status: 2\ntext: \n The selected value for the parameter REPORT_DATE is not valid for this report.", run(check, SET, SET_DAYTIME));
    }

    @Test
    public void refusesObjectParameterOutsideUsersObjects() throws Exception {
        String check = E + "CheckReportParameterAccessAction";
        String runable = "RetrieveArgs.runable_reports.REPORT_RUNABLE_NO=1";
        // WELL_1 exists in objects and the row has access_check_ind Y, so the first run passes.
        // The later value WELL_2 has no objects row.
        sql("insert into objects (object_id, name) values ('WELL_1', 'Well 1');\n"
                + "insert into report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 'ASSET', DATE '2026-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_1', 'Y')");
        assertOut("status: 0", run(check, runable));

        sql("update report_runable_param set parameter_value = 'WELL_2' where parameter_name = 'ASSET'");
        assertOut(NO_ACCESS, run(check, runable));

        // a valid older version does not let the new version's value pass
        sql("insert into report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 'ASSET', DATE '2025-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_1', 'Y')");
        // The current version still holds WELL_2, so the valid 2025 row added above must not make
        // the check pass.
        assertOut(NO_ACCESS, run(check, runable));
    }

    @Test
    public void refusesSetOrReportObjectParameterOutsideUsersObjects() throws Exception {
        String check = E + "CheckReportSetParameterAccessAction";
        // The set's own parameter and the parameter of report reference 10 in the set are both
        // checked, and each must name an object in the objects table.
        sql("insert into objects (object_id, name) values ('WELL_1', 'Well 1');\n"
                + "insert into report_set_param (report_set_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 'ASSET', DATE '2026-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_1', 'Y');\n"
                + "insert into report_set_report_param (report_set_no, ref_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 10, 'ASSET', DATE '2026-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_1', 'Y')");
        assertOut("status: 0\ntext: User has access to all parameters.", run(check, SET));

        sql("update report_set_report_param set parameter_value = 'WELL_2' where parameter_name = 'ASSET'");
        // An unknown object at the report level alone is enough to refuse.
        assertOut(NO_ACCESS, run(check, SET));
        sql("update report_set_report_param set parameter_value = 'WELL_1' where parameter_name = 'ASSET';\n"
                + "update report_set_param set parameter_value = 'WELL_3' where parameter_name = 'ASSET'");
        // With the report level valid again, an unknown object at the set level alone also
        // refuses.
        assertOut(NO_ACCESS, run(check, SET));

        // a valid row of another version, or of another report of the set, does not let the value pass
        sql("insert into report_set_param (report_set_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 'ASSET', DATE '2025-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_1', 'Y')");
        assertOut(NO_ACCESS, run(check, SET));
        sql("update report_set_param set parameter_value = 'WELL_1' where parameter_name = 'ASSET';\n"
                + "insert into report_set_report_param (report_set_no, ref_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)"
                + " values (1, 20, 'ASSET', DATE '2026-01-01', 'EC_OBJECT_TYPE', 'WELL', 'WELL_2', 'Y')");
        // With the set value valid again, a second report reference 20 carrying WELL_2 still
        // refuses, so every report of the set is checked, not only the first.
        assertOut(NO_ACCESS, run(check, SET));
    }

    @Test
    public void publishesOnlyGeneratedReports() throws Exception {
        // Only the STATUS retrieve argument is passed, so the check is expected to judge the
        // status from the arguments without a stored report.
        String check = E + "ValidateReportStatusForPublish";
        assertOut("status: 0", run(check, "RetrieveArgs.generated_reports.STATUS=GENERATED"));
        assertOut("status: 2\ntext: Can only publish report with GENERATED status !", run(check, "RetrieveArgs.generated_reports.STATUS=NEW"));
    }
}
