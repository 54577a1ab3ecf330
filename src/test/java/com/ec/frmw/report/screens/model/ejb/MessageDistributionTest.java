/*
 * Checks, through the host, how new message distributions for a generated report get their numbers
 * and parameters, and how the report is then sent to them. A report is generated first so the send
 * action has content to deliver. The numbered document that the first action returns is saved to a
 * file and reused by the parameter action after the new rows are inserted by hand. The send
 * action's example document then checks that the numbered distributions appear as recipients.
 */
package com.ec.frmw.report.screens.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class MessageDistributionTest extends ExternalItemsHostTest {

    @Test
    public void newDistributionsAreNumberedGivenParametersAndReceiveReports() throws Exception {
        generatedReport(null);
        // The runnable name passed as a retrieve argument is expected to become both the default
        // description and the Report Name parameter value.
        String name = "RetrieveArgs.generated_reports.REPORT_RUNABLE_NAME=Monthly Production";
        String created = file("distributions.xml", "<data>"
                + "<object><property name=\"MESSAGE_DISTRIBUTION_NO\" status=\"create\"/><property name=\"DESCRIPTION\" status=\"create\" datavalue=\"\"/></object>"
                + "<object><property name=\"MESSAGE_DISTRIBUTION_NO\" status=\"create\"/><property name=\"DESCRIPTION\" status=\"create\" datavalue=\"Managers\"/></object>"
                + "<object><property name=\"MESSAGE_DISTRIBUTION_NO\" datavalue=\"100\"/><property name=\"DESCRIPTION\" datavalue=\"\"/></object></data>");

        // Only objects marked status="create" are expected to get numbers, 1 and 2 in document
        // order. A created row with an empty description gets "Distribution list for" plus the
        // runnable name, while the existing row 100 stays as it is.
        String out = run(E + "MessageDistributionNoAdder", name, "--doc", created);

        // The action output carries a status header before the document, so the comparison starts
        // at the first "<data>".
        String numbered = out.substring(out.indexOf("<data>"));
        assertEquals("<data><object><property name=\"MESSAGE_DISTRIBUTION_NO\" status=\"create\" datavalue=\"1\"/>"
                + "<property name=\"DESCRIPTION\" status=\"create\" datavalue=\"Distribution list for Monthly Production\"/></object>"
                + "<object><property name=\"MESSAGE_DISTRIBUTION_NO\" status=\"create\" datavalue=\"2\"/>"
                + "<property name=\"DESCRIPTION\" status=\"create\" datavalue=\"Managers\"/></object>"
                + "<object><property name=\"MESSAGE_DISTRIBUTION_NO\" datavalue=\"100\"/><property name=\"DESCRIPTION\" datavalue=\"\"/></object></data>",
                numbered.trim());

        // the host saves the new rows between the two actions
        sql("insert into message_distribution (message_distribution_no, description) values (1, 'Distribution list for Monthly Production');\n"
                + "insert into message_distribution (message_distribution_no, description) values (2, 'Managers')");
        String saved = file("saved.xml", numbered);
        run(E + "MessageDistrParamAdder", name, "--doc", saved);
        // The adder is run twice on the same document, yet each distribution must still have
        // exactly two parameters, so a second run must not add duplicate rows.
        run(E + "MessageDistrParamAdder", name, "--doc", saved);
        assertEquals(Arrays.asList(Arrays.asList("1", "Accept Status", null), Arrays.asList("1", "Report Name", "Monthly Production"),
                Arrays.asList("2", "Accept Status", null), Arrays.asList("2", "Report Name", "Monthly Production")),
                rows("select message_distribution_no, parameter_name, parameter_value from message_distr_param"
                        + " where message_distribution_no < 100 order by 1, 2"));

        // Distribution 100 is not inserted by this test, so its "Production readers" description
        // has to come from data loaded earlier.
        run(E + "SendReportAction", "--doc", "example/send.xml");
        String message = read(new File(dir, "outbox/1/message.txt"));
        assertTrue(message, message.contains("To: Distribution 1: Distribution list for Monthly Production\nTo: Distribution 2: Managers\n"
                + "To: Distribution 100: Production readers"));
    }
}
