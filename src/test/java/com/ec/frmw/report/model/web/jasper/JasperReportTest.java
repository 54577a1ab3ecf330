/*
 * Drives the Jasper report classes end to end through the example host. Each test passes a class
 * name and arguments to run, then checks the printed lines, the files written under the test
 * directory and the report rows in the database. The download tests cover every output format, a
 * compiled file and the error paths. The generation tests create and generate a report from the
 * example codes data, then read its status and error text. The trending, parameter dump and pdf
 * collection tests feed in XML documents, and two tests call the data source and page layout
 * classes directly.
 */
package com.ec.frmw.report.model.web.jasper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.report.model.web.pdfbox.PdfCollection;

import host.HostTest;

/** The Jasper jobs, run through the example host on the example reports (example/codes.jrxml, codes.jasper, jasper.sql, trending.xml). */
public class JasperReportTest extends HostTest {

    /**
     * Class names are passed as text because the host loads them by name.
     */
    private static final String DOWNLOAD = "com.ec.frmw.report.model.web.jasper.GenerateAndDownloadJasperReport";
    private static final String TRENDING = "com.ec.frmw.report.model.web.jasper.TrendingExportTransformer";

    @Test
    public void downloadRendersTheJrxmlFilledFromTheDatabaseInEachFormat() throws Exception {
        // Each row holds the format, the content type the host must print and the text the written
        // file must begin with. Reading the file as ISO-8859-1 turns every byte into one
        // character, so byte signatures can be compared as strings.
        String[][] formats = {{"pdf", "application/pdf", "%PDF"}, {"xls", "application/vnd.ms-excel", "\u00d0\u00cf"},
            {"txt", "text/plain", " "}, {"csv", "text/csv", "Codes of type MIME_TYPE"}, {"rtf", "application/rtf", "{\\rtf"},
            {"html", "text/html", "<html"}, {"xml", "text/xml", "<?xml"}};
        for (String[] format : formats) {
            File out = new File(dir, "report." + format[0]);
            String printed = run(DOWNLOAD, "RetrieveArgs.JRXML=/example/codes.jrxml", "FORMAT=" + format[0], "RetrieveArgs.CODE_TYPE=MIME_TYPE",
                    "--out", out.getPath());
            assertTrue(printed, printed.contains("content type: " + format[1]));
            assertTrue(printed.contains("filename=report." + format[0]));
            String content = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(format[0], content.startsWith(format[2]));
            // For every format except pdf and xls, the written file must contain a value filled
            // from the MIME_TYPE code rows. The pdf's text is checked through PDFBox after the
            // loop.
            if (!format[0].equals("pdf") && !format[0].equals("xls")) {
                assertTrue(format[0], content.contains("application/vnd.ms-excel"));
            }
        }
        assertTrue(pdfText(new File(dir, "report.pdf")).contains("XLS application/vnd.ms-excel"));
    }

    @Test
    public void downloadRendersACompiledJasperFile() throws Exception {
        File out = new File(dir, "report.csv");
        // Unlike the jrxml test, these parameters carry no RetrieveArgs. prefix, and the CSV must
        // still show the REPORT_SYSTEM codes.
        run(DOWNLOAD, "JASPER=/example/codes.jasper", "FORMAT=csv", "CODE_TYPE=REPORT_SYSTEM", "--out", out.getPath());
        String csv = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Codes of type REPORT_SYSTEM"));
        assertTrue(csv.contains("INTERNAL") && csv.contains("JASPER"));
    }

    @Test
    public void downloadOfAMissingOrOutsideReportFileEndsInTheGeneratorsError() throws Exception {
        // A file that does not exist and a path that climbs out with .. both end in the same
        // not-found message.
        for (String path : new String[] {"JRXML=/example/none.jrxml", "JASPER=/../codes.jasper"}) {
            try {
                run(DOWNLOAD, path);
                fail(path);
            } catch (DownloadContentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("The JRXML/Jasper definition file was not found"));
            }
        }
        try {
            // With neither definition parameter, the generator fails with its own message before
            // it looks for any file.
            run(DOWNLOAD, "FORMAT=pdf");
            fail();
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Either 'jrxml'- or 'jasper' parameter need to be defined"));
        }
    }

    /** Definitions 20 and 21 run ECInternalReportJob (a jrxml, the pluggable download service), 22 ECJasperReportJob. */
    @Test
    public void internalAndJasperJobsRenderTheReportItemsOfAGeneratedReport() throws Exception {
        // Positions in the pdf text show that the three report items appear in definition order:
        // the jrxml item, then the pluggable item, then the compiled Jasper item.
        String text = generateCodesReport("");
        assertEquals("GENERATED", value("select status from report where report_no = 1"));
        int jrxml = text.indexOf("Codes of type MIME_TYPE");
        int pluggable = text.indexOf("Test report");
        int jasper = text.indexOf("Codes of type REPORT_SYSTEM");
        assertTrue(text, jrxml >= 0 && pluggable > jrxml && jasper > pluggable);
        assertTrue(text.contains("PDF application/pdf") && text.contains("EXTERNAL"));
    }

    @Test
    public void aDynamicReportTemplateOrABlankJasperUrlEndsTheReportInItsError() throws Exception {
        // Pointing the jrxml template at the dynamic report path sets report 1's status to ERROR
        // with the unsupported message.
        generateCodesReport("update report_template_param set parameter_static_value = '/com.ec.frmw.report/dynamicreport' where template_code = 'CODES_JRXML';");
        assertEquals("ERROR", value("select status from report where report_no = 1"));
        assertTrue(value("select error_msg from report").contains("The dynamic Jasper report system is no longer supported."));

        // Second case: once definitions 20 and 21 are gone, only the Jasper job is left, and its
        // URL parameter is blanked. The new report is number 2 because report 1 still exists.
        sql("delete from report_definition where report_definition_no in (20, 21);\n"
                + "update report_template_param set parameter_static_value = NULL where template_code = 'CODES_JASPER';");
        String printed = run("com.ec.frmw.report.screens.model.ejb.CreateReportGenerationAction", "--args", createArgs().getPath());
        assertTrue(printed.contains("reportNo=2"));
        run("com.ec.frmw.report.screens.model.ejb.GenerateReportAction", "REPORT_NO=2");
        assertEquals("ERROR", value("select status from report where report_no = 2"));
        String error = value("select error_msg from report where report_no = 2");
        assertTrue(error, error.contains("Report Url' is missing or is blank"));
    }

    @Test
    public void trendingExportMakesOneReportWithATablePerPartInTheTemplatesPageBands() throws Exception {
        File pdf = new File(dir, "trend.pdf");
        // The pdf's text must show the title, a data row with its grouped number, the From Date
        // parameter and the page footer. The other formats are checked only for their content type
        // and a non-empty file.
        String printed = run(TRENDING, "output=pdf", "--doc", "example/trending.xml", "--out", pdf.getPath());
        assertTrue(printed.contains("content type: application/pdf"));
        String text = pdfText(pdf);
        assertTrue(text, text.contains("Production trend"));
        assertTrue(text, text.contains("A-1 2026-11-01 00:00:00 1,234.50 24"));
        assertTrue(text, text.contains("From Date 2026-11-01"));
        assertTrue(text, text.contains("ECADMIN - EC reports database - ") && text.contains("Page 1"));
        for (String[] format : new String[][] {{"xls", "application/vnd.ms-excel"}, {"csv", "text/csv"}, {"html", "text/html"}}) {
            File out = new File(dir, "trend." + format[0]);
            printed = run(TRENDING, "output=" + format[0], "--doc", "example/trending.xml", "--out", out.getPath());
            assertTrue(printed.contains("content type: " + format[1]));
            assertTrue(out.length() > 0);
        }
        // The A-2 row keeps empty fields between its date and its numbers.
        assertTrue(new String(Files.readAllBytes(new File(dir, "trend.csv").toPath()), StandardCharsets.UTF_8).contains("A-2,2026-11-01 00:00:00,,,987.25,20"));
    }

    @Test
    public void trendingExportErrorsAndItsXmlText() throws Exception {
        try {
            // Three cases: a template that cannot be loaded, a class element without a name, and
            // the XML text of a document whose name is not ASCII, which comes back as a
            // backslash-u escape.
            run(TRENDING, "template=/com.ec.frmw.report/none.jrxml", "--doc", "example/trending.xml");
            fail();
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Report generation failed. Was not able to load template document"));
        }
        try {
            run(TRENDING, "--doc", new File(write("bad.xml", "<multimodeldoc><data><class/></data></multimodeldoc>")).getPath());
            fail();
        } catch (TransformerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("<class> must contain a name="));
        }
        Document doc = DocumentHelper.parseText("<multimodeldoc name=\"Tr\u00e6nd\"/>");
        String xml = new TrendingExportTransformer().transformToString(doc, new HashMap<String, String>(), new ViewEvent());
        assertTrue(xml, xml.contains("<multimodeldoc name=\"Tr\\u00e6nd\"/>"));
    }

    @Test
    public void parameterDumpGivesTheRequestAsTheDataTableTheTrendingExportReads() throws Exception {
        // FROMDATE and COMP_CLASS appear under display names and AREA keeps its own name. OIL,
        // given both as a parameter and as a column, appears nowhere in the data.
        String printed = run("com.ec.frmw.report.model.web.jasper.ParameterDumpModel", "FROMDATE=2026-11-01", "COMP_CLASS=WELL", "OIL=Y",
                "COLUMNS=OIL", "AREA=North");
        String data = printed.substring(printed.indexOf("<data>"), printed.indexOf("</data>") + 7);
        assertTrue(data, data.contains("<object name=\"params\"><id>1</id><property name=\"NAME\" datavalue=\"From Date\"/><property name=\"VALUE\" datavalue=\"2026-11-01\"/></object>"));
        assertTrue(data.contains("datavalue=\"Class Name\"") && data.contains("datavalue=\"AREA\""));
        assertFalse(data.contains("OIL"));
        File csv = new File(dir, "params.csv");
        // The dumped data, wrapped in a document, goes to the trending export as CSV, where each
        // parameter becomes a row with an empty middle field.
        run(TRENDING, "output=csv", "--doc", write("dump.xml", "<multimodeldoc name=\"Dump\">" + data + "</multimodeldoc>"), "--out", csv.getPath());
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("From Date,,2026-11-01") && text.contains("AREA,,North"));
    }

    @Test
    public void pdfCollectionServesItsNamedSources() throws Exception {
        // Two sources name resources by value, and the third names the request data object FILE.
        // The printed document lists all three by name, in order.
        String config = write("collection.xml", "<model><arg name=\"url1\" value=\"/com.ec.frmw.report/defaultreport.jrxml\"/>"
                + "<arg name=\"url2\" value=\"/com.ec.frmw.report/none.pdf\"/><arg name=\"file\" parameter=\"FILE\"/></model>");
        String printed = run("com.ec.frmw.report.model.web.pdfbox.PdfCollection", "--args", config);
        assertTrue(printed, printed.contains("<files><InputStream name=\"url1\"/><InputStream name=\"url2\"/><InputStream name=\"file\"/></files>"));

        // Called directly, the FILE source is a File among the event's data value objects. url1
        // serves the bytes of the web resource. url2 names no existing file, and it fails only
        // when its stream is requested, not in init.
        File pdf = new File("src/main/resources/com/ec/frmw/report/screens/test.pdf");
        ViewEvent event = new ViewEvent();
        event.getDataValueObjects().put("FILE", pdf);
        PdfCollection collection = new PdfCollection();
        collection.setConfiguration(DocumentHelper.parseText(new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8)).getRootElement());
        collection.init(event);
        assertEquals(3, collection.getStreams().size());
        try (InputStream url = collection.getPdfStream("url1"); InputStream file = collection.getPdfStream("file")) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/com.ec.frmw.report/defaultreport.jrxml").toPath()), IOUtils.toByteArray(url));
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), IOUtils.toByteArray(file));
        }
        try {
            collection.getPdfStream("url2");
            fail();
        } catch (ViewEventException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Did not get pdf when loading from file:"));
        }
    }

    /** Sum and Average of an INTEGER (Long) column fill and print their totals, the average not cut to a whole number; xls keeps the first summary row. */
    @Test
    public void summariesOfIntegerAndNumberColumns() throws Exception {
        // Worked numbers: H sums 20+25=45 and averages 22.5, not 22; Q sums 1.5+2=3.5 and averages
        // 1.75. The CSV checks match prefixes such as ",22.", so the exact decimal digits are not
        // pinned down.
        Document data = DocumentHelper.parseText("<data><class name=\"w\"><property name=\"N\" datatype=\"STRING\"/><property name=\"H\" datatype=\"INTEGER\"/><property name=\"Q\" datatype=\"NUMBER\"/></class>"
                + "<object name=\"w\"><property name=\"N\" datavalue=\"a\"/><property name=\"H\" datavalue=\"20\"/><property name=\"Q\" datavalue=\"1.5\"/></object>"
                + "<object name=\"w\"><property name=\"N\" datavalue=\"b\"/><property name=\"H\" datavalue=\"25\"/><property name=\"Q\" datavalue=\"2\"/></object></data>");
        // The two summary args ask for a Sum row and an Average row.
        Document config = DocumentHelper.parseText("<ds><arg name=\"summary\" value=\"Sum\"/><arg name=\"summary\" value=\"Average\"/></ds>");
        DataXmlDataSource source = new DataXmlDataSource(data, config.getRootElement(), new ViewEvent());
        String jrxml = source.getReportDocument().asXML();
        JasperPrint print = JasperFillManager.fillReport(new JRBshCompiler().compileReport(
                JRXmlLoader.load(IOUtils.toInputStream(jrxml, StandardCharsets.UTF_8))), new HashMap<String, Object>(), source);
        File csv = new File(dir, "sum.csv");
        File xls = new File(dir, "sum.xls");
        try (java.io.OutputStream out = new java.io.FileOutputStream(csv); java.io.OutputStream xlsOut = new java.io.FileOutputStream(xls)) {
            new JasperExportUtil(new HashMap<String, Object>()).exportToCsvStream(print, out);
            new JasperExportUtil(new HashMap<String, Object>()).exportToXlsStream(print, xlsOut);
        }
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(",45,3.5"));
        assertTrue(text, text.contains(",22.,1.7"));
        // In the xls, only the first summary row is checked: its 45 and 3.5 sit in the cells after
        // its label.
        try (InputStream in = new java.io.FileInputStream(xls)) {
            text = new ExcelExtractor(new HSSFWorkbook(in)).getText();
        }
        assertTrue(text, text.contains("S\t45\t3.5"));
    }

    /** A page layout made from a page name sets a full-width element across the page, less one point. */
    @Test
    public void aNamedPageLayoutGivesAnElementThePageWidth() throws Exception {
        Element element = DocumentHelper.createElement("reportElement");
        new ReportPageLayout("letter", "landscape").addReportElementNewRow(element, 0, -1, 10);
        // Letter in landscape is 792 points wide, so the expected 791 is the page width less one
        // point.
        assertEquals("791", element.attributeValue("width"));
    }

    private String generateCodesReport(String changes) throws Exception {
        // Loads the example codes data and then the given changes, so every caller starts from the
        // same rows.
        sqlFile("example/jasper.sql");
        sql(changes);
        run("com.ec.frmw.report.screens.model.ejb.CreateReportGenerationAction", "--args", createArgs().getPath());
        run("com.ec.frmw.report.screens.model.ejb.GenerateReportAction", "REPORT_NO=1");
        File pdf = new File(dir, "codes.pdf");
        // The pdf is downloaded only for a GENERATED report; otherwise the result is empty unless
        // codes.pdf already exists in the directory.
        if (value("select status from report where report_no = 1").equals("GENERATED")) {
            run("com.ec.frmw.report.screens.model.web.DownloadGeneratedReport", "FORMAT=pdf", "REPORT_NO=1", "--out", pdf.getPath());
        }
        return pdf.exists() ? pdfText(pdf) : "";
    }

    private File createArgs() throws Exception {
        // Screen arguments for creating a report in group CODES, with runnable value 2 and a fixed
        // navigation date.
        return new File(write("create.xml", "<action><arg name=\"REPORT_RUNABLE\" value=\"2\"/><arg name=\"REP_GROUP_CODE\" value=\"CODES\"/>"
                + "<arg name=\"NAV_DATE\" value=\"2026-11-01T00:00:00\"/></action>"));
    }

    private String write(String name, String text) throws Exception {
        // Writes the text as UTF-8 under the test directory and returns the path as a string,
        // ready for --doc or --args.
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String pdfText(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Carriage returns are dropped so that expected text written with \n matches whatever
            // line separator the text stripper uses.
            return new PDFTextStripper().getText(doc).replace("\r", "");
        }
    }
}
