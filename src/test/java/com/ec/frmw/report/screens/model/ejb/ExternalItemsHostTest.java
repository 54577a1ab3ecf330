package com.ec.frmw.report.screens.model.ejb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.HostTest;

/** Host tests whose report items the external report system renders (the simulator fills them with a pdf). */
public abstract class ExternalItemsHostTest extends HostTest {

    /**
     * Prefix for the action class names run here; it ends in a dot so a bare class name can be
     * appended.
     */
    protected static final String E = "com.ec.frmw.report.screens.model.ejb.";

    /** Fills every new external item with the test pdf, as the outside system would, then runs the post-processor. */
    protected void fillExternalItems() throws Exception {
        // One simulator run fills one pending item, so it is repeated until no NEW external item
        // is left. The cap of 10 keeps an item that never fills from looping forever. The
        // post-processor runs either way.
        for (int i = 0; i < 10 && !"0".equals(value("select count(*) from report_item where status = 'NEW' and external_command is not null")); i++) {
            run("com.ec.frmw.report.screens.test.ExternalReportingSimulatorAction",
                    "url=file:src/main/resources/com/ec/frmw/report/screens/test.pdf");
        }
        run(E + "ReportPostProcessorJob");
    }

    /** Creates a report of example runnable 1 (with this printer, if any), generates it and fills it; returns its number. */
    protected String generatedReport(String printer) throws Exception {
        sqlFile("example/report.sql");
        sqlFile("example/report-set.sql");
        run(E + "CreateReportGenerationAction", "--args", "example/create-args.xml");
        String reportNo = value("select max(report_no) from report");
        // There is no where clause, so this sets the printer of every report row. A null printer
        // writes SQL null rather than the text 'null'.
        sql("update report set printer_path = " + (printer == null ? "null" : "'" + printer + "'"));
        run(E + "GenerateReportAction", "REPORT_NO=" + reportNo);
        fillExternalItems();
        return reportNo;
    }

    /** Writes the text into a file of the test folder and returns its path. */
    protected String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns a plain path, which is what the "--doc" and "--args" options take.
        return f.getPath();
    }

    /** An event document with one object of these name/datavalue pairs. */
    protected String doc(String... namesAndValues) throws Exception {
        StringBuilder xml = new StringBuilder("<data><object>");
        // The arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("<property name=\"").append(namesAndValues[i]).append("\" datavalue=\"").append(namesAndValues[i + 1]).append("\"/>");
        }
        // The file name comes from the argument count, so two documents with the same count
        // overwrite each other; doc("SEQ_NO", "1") writes event2.xml.
        return file("event" + namesAndValues.length + ".xml", xml.append("</object></data>").toString());
    }

    protected String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
