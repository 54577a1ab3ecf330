/*
 * Runs the report screens' XML transformers through the host and parses their printed output with
 * dom4j to check the document they build. One test builds the XML of a report and its parameters
 * and then calls that transformer directly; the other checks when a parameter popup is made
 * read-only, depending on the retrieve mode and the parameter's sub type.
 */
package com.ec.frmw.report.screens.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

import host.HostTest;

/** The report screens' transformers, run through the example host. */
public class TransformerTest extends HostTest {

    /**
     * Class name handed to run.
     */
    private static final String XML = GenerateXMLReportDBTransformer.class.getName();

    @Test
    public void xmlOfReportAndItsParameters() throws Exception {
        sqlFile("example/downloads.sql");
        // Each parameter.XML_ARG<n> argument becomes an argument element numbered n; a<b checks
        // that a markup character survives as text.
        String printed = run(XML, "parameter.XML_ARG1=101", "parameter.XML_ARG3=a<b");
        // The printed output is the document followed by the header lines, with no disposition
        // set.
        assertTrue(printed, printed.endsWith("content type: text/xml\ndisposition: null\n"));
        // The header lines are cut off before parsing.
        Document doc = DocumentHelper.parseText(printed.substring(0, printed.indexOf("content type:")));
        assertEquals("101", doc.valueOf("/data/argument[@no='1']"));
        assertEquals("a<b", doc.valueOf("/data/argument[@no='3']"));
        // Report and parameter values come from the downloads.sql rows of report 101.
        assertEquals("Gas Sales", doc.valueOf("/data/object[@name='REPORT']/property[@name='REPORT_RUNABLE_NAME']/@datavalue"));
        assertEquals("NORTH", doc.valueOf("/data/object[@name='REPORT_PARAM'][property[@name='PARAMETER_NAME']/@datavalue='AREA']"
                + "/property[@name='PARAMETER_VALUE']/@datavalue"));
        assertEquals(2, doc.selectNodes("/data/object[@name='REPORT_PARAM']").size());

        // transform passes only a <data> document on
        GenerateXMLReportDBTransformer transformer = new GenerateXMLReportDBTransformer();
        // A document with a data root is passed on as the same object, while any other root gives
        // null.
        assertSame(doc, transformer.transform(doc, new HashMap<String, String>(), null));
        assertNull(transformer.transform(DocumentHelper.parseText("<error/>"), new HashMap<String, String>(), null));
        // When written back as text, < inside an argument is escaped as &lt;.
        assertTrue(transformer.transformToString(doc, null, null).contains("<argument no=\"3\">a&lt;b</argument>"));
    }

    @Test
    public void nonDateParametersReadOnlyInGenerateMode() throws Exception {
        String transformer = NonDateParameterReadOnlyTransformer.class.getName();
        Document doc = DocumentHelper.parseText(run(transformer, "RetrieveArgs.MODE=GENERATE", "--doc", "example/parameters.xml"));
        // In GENERATE mode the first object's popup gets vieweditable="false".
        assertEquals("false", doc.valueOf("/data/object[1]/property[@name='PARAMETER_VALUE_POPUP']/@vieweditable"));
        // sub type "date" starts with DATE ignoring case: stays editable
        assertEquals("", doc.valueOf("/data/object[2]/property[@name='PARAMETER_VALUE_POPUP']/@vieweditable"));

        doc = DocumentHelper.parseText(run(transformer, "RetrieveArgs.MODE=VIEW", "--doc", "example/parameters.xml"));
        // In VIEW mode no vieweditable attribute is set anywhere.
        assertEquals(0, doc.selectNodes("//@vieweditable").size());

        // a parameter without a sub type is no date
        File noSubType = new File(dir, "no-sub-type.xml");
        // A one-object document whose only property is the popup, with no sub type property.
        Files.write(noSubType.toPath(), "<data><object><property name=\"PARAMETER_VALUE_POPUP\" datavalue=\"X\"/></object></data>".getBytes(StandardCharsets.UTF_8));
        doc = DocumentHelper.parseText(run(transformer, "RetrieveArgs.MODE=GENERATE", "--doc", noSubType.getPath()));
        assertEquals("false", doc.valueOf("/data/object/property[@name='PARAMETER_VALUE_POPUP']/@vieweditable"));
    }
}
