/*
 * Drives Excel reports through the host: each test loads example/excel.sql and saves the WELLS_XLS
 * template record, then uploads templates, generates and downloads reports or runs the view
 * export, and reads the resulting workbooks back with POI. A log4j appender on the XLSWorkbook
 * logger gathers the filling summary in a StringWriter, so tests can check how many mapping rows
 * were refused and why. Templates are the example file or are built by template from mapping rows,
 * and report covers the whole path from upload to download. After each test the appender is
 * detached and the row limit property cleared.
 */
package com.ec.frmw.report.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.util.CellReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.engine.XLSWorkbook;

import host.HostTest;

/** Excel reports through the host: template creation, upload, download, the filling job and the view export. */
public class ExcelReportTest extends HostTest {

    /**
     * Package prefixes joined with class names for run.
     */
    private static final String EJB = "com.ec.frmw.report.screens.model.ejb.";
    private static final String WEB = "com.ec.frmw.report.screens.model.web.";
    /**
     * System property holding the export row limit; set in one test and cleared after each.
     */
    private static final String ROWS_SETTING = "customise./com.ec.frmw.report.screens/export_to_excel_max_number_of_rows";

    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty summary.
     */
    private final StringWriter summary = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), summary);

    @Before
    public void loadExample() throws Exception {
        sqlFile("example/excel.sql");
        // Creates the WELLS_XLS template that upload and the template tests work on.
        run(EJB + "ReportTemplateSaveAction", "--doc", "example/excel-template-create.xml");
        // The logger is shared by the whole run, so the appender is removed in @After; otherwise
        // appenders would pile up and carry summaries across tests.
        Logger.getLogger(XLSWorkbook.class).addAppender(appender);
    }

    @After
    public void removeAppender() {
        Logger.getLogger(XLSWorkbook.class).removeAppender(appender);
        System.clearProperty(ROWS_SETTING);
    }

    private String upload(String template, String system) throws Exception {
        // Loads the template file given by --in into WELLS_XLS under the system code; the JASPER
        // case is refused.
        return run(WEB + "ReportTemplateLoader", "REPORT_SYSTEM_CODE=" + system, "TEMPLATE_CODE=WELLS_XLS", "--in", template);
    }

    /** An author-form template: a sheet Report and the mapping sheet EC with these rows (cells split at ';'). */
    private String template(String... mappings) throws Exception {
        File file = File.createTempFile("template", ".xls", dir);
        HSSFWorkbook wb = new HSSFWorkbook();
        try (OutputStream out = new FileOutputStream(file)) {
            // The empty Report sheet is the fill target and EC holds the mappings.
            wb.createSheet("Report");
            HSSFSheet ec = wb.createSheet("EC");
            // Row 0 is the header, so mapping r lands on sheet row r + 2: the second mapping is
            // row 3, which is why messages name EC!E3 for it.
            ec.createRow(0).createCell(0).setCellValue("header");
            for (int r = 0; r < mappings.length; r++) {
                HSSFRow row = ec.createRow(r + 1);
                // The limit -1 keeps trailing empty strings; empty cells are not created, so each
                // value keeps its column by index, e.g. ";CONSTANT;A1;still filled" fills B, C and
                // D.
                String[] cells = mappings[r].split(";", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        return file.getPath();
    }

    /** Uploads the template, creates, generates, merges and downloads a report in the format; returns the file. */
    private File report(String template, String format) throws Exception {
        upload(template, "EXCEL");
        // The format is set on definition 20 before the report is created from
        // excel-create-args.xml.
        sql("UPDATE report_definition_param SET parameter_value = '" + format + "' WHERE report_definition_no = 20 AND parameter_name = 'FORMAT';");
        run(EJB + "CreateReportGenerationAction", "--args", "example/excel-create-args.xml");
        // The newest report number is the one just created; report is called several times within
        // one test, so older reports remain.
        String reportNo = value("select max(report_no) from report");
        String out = run(EJB + "GenerateReportAction", "REPORT_NO=" + reportNo);
        assertTrue(out, out.contains("status: 0"));
        run(EJB + "ReportPostProcessorJob");
        // Named by report number and format, so the several formats of one test do not overwrite
        // each other.
        File file = new File(dir, "report" + reportNo + "." + format);
        run(WEB + "DownloadGeneratedReport", "FORMAT=" + format, "REPORT_NO=" + reportNo, "--out", file.getPath());
        return file;
    }

    /** The shown text of the non-empty cells of a sheet, by cell name; sheet names under "sheets". */
    private static Map<String, String> cells(File xls, String sheetName) throws Exception {
        // TreeMap sorts keys, so toString lists cells by name with "sheets" last, since lowercase
        // sorts after uppercase.
        Map<String, String> cells = new TreeMap<String, String>();
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls));
        List<String> names = new ArrayList<String>();
        for (int s = 0; s < wb.getNumberOfSheets(); s++) {
            names.add(wb.getSheetName(s));
        }
        cells.put("sheets", names.toString());
        HSSFDataFormatter formatter = new HSSFDataFormatter();
        for (Iterator<?> rows = wb.getSheet(sheetName).rowIterator(); rows.hasNext();) {
            HSSFRow row = (HSSFRow) rows.next();
            for (Iterator<?> it = row.cellIterator(); it.hasNext();) {
                HSSFCell cell = (HSSFCell) it.next();
                // A formula cell is shown by its cached numeric value in General format;
                // formatCellValue would give its formula text.
                String text = cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA
                        ? formatter.formatRawCellContents(cell.getNumericCellValue(), -1, "General") : formatter.formatCellValue(cell);
                // Empty cells are left out, so get returns null for them.
                if (!text.isEmpty()) {
                    // formatAsString gives a relative name such as C8 for row index 7, column
                    // index 2.
                    cells.put(new CellReference(row.getRowNum(), cell.getColumnIndex()).formatAsString(), text);
                }
            }
        }
        return cells;
    }

    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void excelJobFillsTheTemplateInEachFormatAndRefusesAnUnknownClass() throws Exception {
        Map<String, String> xls = cells(report("example/wells-template.xls", "xls"), "Report");
        assertEquals("[Report]", xls.get("sheets"));
        assertEquals("Daily oil production", xls.get("A1"));
        assertEquals("2026-11-01", xls.get("B2"));
        assertEquals("[W2, Alpha-2, 201, 202]", List.of(xls.get("A5"), xls.get("B5"), xls.get("C5"), xls.get("D5")).toString());
        assertEquals("[W1, Bravo-1, 101.5, 102.5]", List.of(xls.get("A6"), xls.get("B6"), xls.get("C6"), xls.get("D6")).toString());
        // Totals row 8 sums the two wells: 201 + 101.5 = 302.5 and 202 + 102.5 = 304.5.
        assertEquals("[302.5, 304.5]", List.of(xls.get("C8"), xls.get("D8")).toString());
        assertNull(xls.get("E5"));
        // The unknown class is refused, yet the other mappings still fill 11 cells.
        assertTrue(summary.toString(), summary.toString().contains("8 mapping rows, 1 refused; 11 cells written"));
        assertTrue(summary.toString(), summary.toString().contains("NO_SUCH_CLASS.VALUE; Unknown class name in cell EC!E9"));

        String csv = text(report("example/wells-template.xls", "csv"));
        // CSV rows end with \r\n and hold the same values as the sheet.
        assertTrue(csv, csv.contains("Well,Name,2026-11-01,2026-11-02\r\nW2,Alpha-2,201,202\r\nW1,Bravo-1,101.5,102.5\r\n"));
        String tsv = text(report("example/wells-template.xls", "tsv"));
        assertTrue(tsv, tsv.contains("W2\tAlpha-2\t201\t202\r\n"));
        try (PDDocument pdf = PDDocument.load(report("example/wells-template.xls", "pdf"))) {
            String shown = new PDFTextStripper().getText(pdf);
            assertTrue(shown, shown.contains("Daily oil production\n") && shown.contains("W1 Bravo-1 101.5 102.5") && shown.contains("Total 302.5 304.5"));
        }
    }

    @Test
    public void mappingsThatCannotBeReadAreRefusedAndTheRestFilled() throws Exception {
        // Adds class WELL_HOUR with time scope 1HR and two keys, for the unsupported time scope
        // refusal.
        sql("INSERT INTO class (class_name, class_type, time_scope_code) VALUES ('WELL_HOUR', 'DATA', '1HR');\n"
                + "INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL_HOUR', 'OBJECT_ID', 'STRING', 'Y', 1);\n"
                + "INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL_HOUR', 'DAYTIME', 'DATE', 'Y', 2);");
        Map<String, String> xls = cells(report(template(
                ";CONSTANT;A1;still filled",
                ";READ;B1;;WELL.NO_ATTR(@WELLS, $daytime)",
                ";READ;B2;;WELL_DAY.OIL_VOL(@WELLS)",
                ";FOO;B3",
                "Y;READ;B4;;NO_CLASS.X(@WELLS, $daytime)",
                ";READ;B5;;WELL_HOUR.DAYTIME(W1, $daytime)",
                ";PARAMETER;;daytime",
                ";SET;B6;NO_SET"), "xls"), "Report");
        // Only the constant is written; each refused row writes nothing.
        assertEquals("{A1=still filled, sheets=[Report]}", xls.toString());
        String s = summary.toString();
        assertTrue(s, s.contains("7 mapping rows, 6 refused; 1 cells written"));
        assertTrue(s, s.contains("WELL.NO_ATTR; Unknown class attribute name in cell EC!E3"));
        // WELL_DAY.OIL_VOL(@WELLS) gives one key where WELL_DAY needs two.
        assertTrue(s, s.contains("Invalid number of key values for class WELL_DAY (got 1, expected 2)"));
        assertTrue(s, s.contains("Invalid mapping type FOO in cell EC!B5"));
        assertTrue(s, s.contains("Cannot access class WELL_HOUR (time scope code 1HR is not supported)"));
        // EC!C8 is the PARAMETER mapping, seventh in the list, which has no target cell.
        assertTrue(s, s.contains("Missing target cell in cell EC!C8"));
        assertTrue(s, s.contains("Unknown set 'NO_SET'"));
    }

    @Test
    public void keysComeFromLiteralsParametersCellsAndSets() throws Exception {
        Map<String, String> xls = cells(report(template(
                ";PARAMETER;C1;daytime;;;DATE",
                ";READ;A2;;WELL_DAY.OIL_VOL(W1, 2026-11-02T06:30:00)",
                ";READ;A3;;WELL_DAY.OIL_VOL(W2|Alpha-2, #C$1)",
                ";READ;A4;;WELL_DAY.OIL_VOL(W3, $daytime)",
                ";READ;B2;;WELL_DAY.OIL_VOL(@WELLS, #C1)"), "xls"), "Report");
        // A2 uses a literal date key, A3 reads daytime from the absolute cell C$1, and W3 has no
        // record, so A4 is missing and String.valueOf gives "null".
        assertEquals("[102.5, 201, null]", List.of(String.valueOf(xls.get("A2")), String.valueOf(xls.get("A3")), String.valueOf(xls.get("A4"))).toString());
        // #C1 moves down with the set's rows: C2 and C3 are empty, so no daytime key
        assertNull(xls.get("B2"));
        String s = summary.toString();
        assertTrue(s, s.contains("5 mapping rows, 1 refused; 4 cells written, 1 with no record found."));
        // Row 6 is the fifth mapping, whose #C1 key read an empty cell.
        assertTrue(s, s.contains("Refused row 6 (EC!A6): Not an ISO date: ''."));
    }

    /** With no date key an object is read if valid now; spaces around a class name are not part of it. */
    @Test
    public void readRowsWithNoDateKeyOrSpacesAroundTheClassName() throws Exception {
        // DAYTIME stops being a WELL key and W1 stays valid until 2099, so W1 is read with no date
        // key.
        sql("UPDATE class_attribute SET is_key = 'N' WHERE class_name = 'WELL' AND sql_syntax = 'DAYTIME';\n"
                + "UPDATE well SET end_date = DATE '2099-01-01' WHERE object_id = 'W1';");
        Map<String, String> xls = cells(report(template(";READ;A1;;WELL.NAME(W1)", ";READ;A2;;WELL_DAY .OIL_VOL(W2, $daytime)"), "xls"), "Report");
        // "WELL_DAY .OIL_VOL" still reads W2's volume for the date.
        assertEquals("[Bravo-1, 201]", List.of(String.valueOf(xls.get("A1")), String.valueOf(xls.get("A2"))).toString());
    }

    @Test
    public void setsAreFilteredCombinedSortedAndMadeOfDays() throws Exception {
        // Statement prefixes; each set or condition row below completes the VALUES list.
        String set = "INSERT INTO dv_rept_set (object_id, name, rept_object_type_code, rept_set_type, rept_set_sort_order, sort_by_sql_syntax, rept_set_operator, base_rept_set_name, set_time_scope_code, element_time_scope_code, production_day_id) VALUES ('CTX_WELLS', ";
        String cond = "INSERT INTO dv_rept_set_condition (object_id, name, seq_no, rept_obj_attr_sql_syntax, rept_set_cond_operator, rept_set_cond_type, rept_set_cond_value) VALUES ('CTX_WELLS', ";
        String comb = "INSERT INTO dv_rept_set_combination (object_id, name, seq_no, op_rept_set_name) VALUES ('CTX_WELLS', ";
        sql("INSERT INTO production_day (production_day_id, offset_hours) VALUES ('PD6', 6);\n"
                + set + "'ALPHA', 'WELL', 'FILTERED_SET', NULL, NULL, 'ALL', 'WELLS', NULL, NULL, NULL);\n"
                + cond + "'ALPHA', 1, 'NAME', 'LESS_THAN', 'CONSTANT', 'B');\n"
                + set + "'EITHER', 'WELL', 'FILTERED_SET', NULL, NULL, 'ONE', 'WELLS', NULL, NULL, NULL);\n"
                + cond + "'EITHER', 1, 'NAME', 'EQUALS', 'CONSTANT', 'Bravo-1');\n"
                + cond + "'EITHER', 2, 'NAME', 'GREATER_THAN_EQUALS', 'PARAMETER', 'context_id');\n"
                + set + "'BOTH', 'WELL', 'COMBINED_SET', NULL, NULL, 'UNION', 'ALPHA', NULL, NULL, NULL);\n"
                + comb + "'BOTH', 1, 'WELLS');\n"
                + set + "'COMMON', 'WELL', 'COMBINED_SET', NULL, NULL, 'INTERSECT', 'WELLS', NULL, NULL, NULL);\n"
                + comb + "'COMMON', 1, 'ALPHA');\n"
                + set + "'REST', 'WELL', 'COMBINED_SET', NULL, NULL, 'MINUS', 'WELLS', NULL, NULL, NULL);\n"
                + comb + "'REST', 1, 'ALPHA');\n"
                + set + "'DOWN', 'WELL', 'DB_OBJECT_TYPE', 'DESC', 'NAME', 'ALL', NULL, NULL, NULL, NULL);\n"
                + set + "'DAYS', 'WELL', 'DAYTIME_SET', NULL, NULL, NULL, NULL, 'WEEK', 'DAY', 'PD6');\n"
                + set + "'BAD', 'WELL', 'FILTERED_SET', NULL, NULL, 'ALL', 'WELLS', NULL, NULL, NULL);\n"
                + cond + "'BAD', 1, 'NAME', 'LIKE', 'CONSTANT', 'A%');\n"
                + "INSERT INTO class (class_name, class_type, time_scope_code) VALUES ('PROD_DAY', 'DATA', 'DAY');\n"
                + "INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('PROD_DAY', 'DAYTIME', 'DATE', 'Y', 1);\n"
                + "CREATE VIEW dv_prod_day AS SELECT DISTINCT daytime FROM well_day;\n"
                + "INSERT INTO dv_rept_object_type (object_id, object_code, object_type_code, rept_obj_type_category) VALUES ('CTX_WELLS', 'CTX_WELLS', 'PROD_DAY', 'DB');\n"
                + set + "'PROD_DAYS', 'PROD_DAY', 'DB_OBJECT_TYPE', NULL, NULL, 'ALL', NULL, NULL, NULL, NULL);");
        // Each set fills down from row 1 of its own column.
        Map<String, String> xls = cells(report(template(";SET;A1;ALPHA", ";SET;B1;EITHER", ";SET;C1;BOTH", ";SET;D1;COMMON",
                ";SET;E1;REST", ";SET;F1;DOWN", ";SET;G1;DAYS", ";SET;H1;BAD", ";SET;I1;PROD_DAYS"), "xls"), "Report");
        StringBuilder columns = new StringBuilder();
        for (char c = 'A'; c <= 'G'; c++) {
            columns.append(c).append(':');
            for (int r = 1; xls.containsKey(c + "" + r); r++) {
                columns.append(' ').append(xls.get(c + "" + r));
            }
            columns.append('\n');
        }
        // BOTH (union) keeps W2 twice, COMMON and REST are the intersection and difference of
        // WELLS and ALPHA, DOWN sorts by name descending, and DAYS is a week of days starting at
        // the 6 hour production day offset.
        assertEquals("A: W2\nB: W1\nC: W2 W2 W1\nD: W2\nE: W1\nF: W1 W2\n"
                + "G: 2026-10-26 06:00:00 2026-10-27 06:00:00 2026-10-28 06:00:00 2026-10-29 06:00:00 2026-10-30 06:00:00 2026-10-31 06:00:00 2026-11-01 06:00:00\n",
                columns.toString());
        // the objects of a type keyed by a date are dates
        assertEquals("2026-11-01", xls.get("I1"));
        assertTrue(summary.toString(), summary.toString().contains("Unsupported comparison 'LIKE' operator"));
    }

    @Test
    public void exportReportWritesTheViewQueryWithItsConditionsOrderAndRowLimit() throws Exception {
        File file = new File(dir, "export.xls");
        // The download name joins the view, ECADMIN and query number 1.
        String out = run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=1", "--out", file.getPath());
        assertTrue(out, out.contains("content type: application/vnd.ms-excel"));
        assertTrue(out, out.contains("disposition: attachment; filename=DV_WELL_DAY_ECADMIN_1.xls ;"));
        // Query 1's conditions and order give three of the view's rows.
        assertEquals("{A1=Well, A2=W2, A3=W2, A4=W1, B1=Day, B2=02-11-2026, B3=01-11-2026, B4=02-11-2026, C1=OIL_VOL, C2=202, C3=201, C4=102.5, sheets=[ExportReport]}",
                cells(file, "ExportReport").toString());

        System.setProperty(ROWS_SETTING, "1");
        run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=1", "--out", file.getPath());
        // A limit of 1 keeps the header and the first data row only.
        assertEquals("{A1=Well, A2=W2, B1=Day, B2=02-11-2026, C1=OIL_VOL, C2=202, sheets=[ExportReport]}", cells(file, "ExportReport").toString());
        // a query with no configured columns exports every column of the view, headed by its name (one row: limit 1)
        run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=3", "--out", file.getPath());
        Map<String, String> all = cells(file, "ExportReport");
        // Seven keys: three headers, three cells of the one data row, and "sheets".
        assertEquals("[OBJECT_ID, DAYTIME, OIL_VOL, 7]", List.of(all.get("A1"), all.get("B1"), all.get("C1"), all.size()).toString());
        // a condition without a compare-with compares with the value as it stands
        sql("INSERT INTO qbl_export_where_cond (object_id, qbl_export_query_no, condition_column, condition_operator, condition_value, sort_order)"
                + " VALUES ('DV_WELL_DAY', 3, 'OBJECT_ID', '=', 'W1', 1);");
        run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=3", "--out", file.getPath());
        assertEquals("W1", cells(file, "ExportReport").get("A2"));

        // The order-by column OIL_VOL; is no SQL name, so the export is refused.
        sql("INSERT INTO qbl_export_order_by (object_id, qbl_export_query_no, column_name, descending, sort_order) VALUES ('DV_WELL_DAY', 1, 'OIL_VOL;', 'N', 2);");
        try {
            run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=1", "--out", file.getPath());
            fail("an order-by column that is no SQL name was accepted");
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The column OIL_VOL; is not a valid database column"));
        }
    }

    /** Export query 2: the day truncated to its month, the monthly sum converted from SM3 to BBL; a pair without a factor ends the export. */
    @Test
    public void exportReportTruncatesDatesAndConvertsUnits() throws Exception {
        File file = new File(dir, "monthly.xls");
        run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=2", "--out", file.getPath());
        assertEquals("{A1=Month, A2=01-11-2026, A3=01-12-2026, B1=Oil (bbl), B2=3817.9086, B3=1239.0906, sheets=[ExportReport]}",
                cells(file, "ExportReport").toString());

        // Deleting every conversion leaves the SM3 to BBL pair without a factor.
        sql("DELETE FROM unit_conversion;");
        try {
            run(WEB + "ExportReport", "REPORT_VIEW=DV_WELL_DAY", "QBL_EXPORT_QUERY_NO=2", "--out", file.getPath());
            fail("a conversion without a factor was exported");
        } catch (DownloadContentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No conversion from SM3 to BBL"));
        }
    }

    @Test
    public void templateSaveGivesAnExcelTemplateTheDefaultTemplateAndParameters() throws Exception {
        File doc = new File(dir, "create.xml");
        Files.write(doc.toPath(), ("<data><object name=\"REPORT_TEMPLATE\" status=\"create\"><property name=\"TEMPLATE_CODE\" datavalue=\"JR\"/>"
                + "<property name=\"REPORT_SYSTEM_CODE\" datavalue=\"JASPER\"/></object></data>").getBytes(StandardCharsets.UTF_8));
        String out = run(EJB + "ReportTemplateSaveAction", "--doc", doc.getPath());
        assertTrue(out, out.contains("status: 0"));

        // The two parameters and the DAY period of WELLS_XLS come from the setup save; the JASPER
        // template JR gets neither.
        assertEquals("[[WELLS_XLS, daytime, BASIC_TYPE, DATE, Y, N, 1], [WELLS_XLS, context_id, EC_OBJECT_TYPE, REPT_CONTEXT, Y, Y, 2]]",
                rows("select template_code, parameter_name, parameter_type, parameter_sub_type, parameter_can_enter, parameter_multi, list_order"
                        + " from report_template_param order by list_order").toString());
        assertEquals("[[JR, JASPER, null], [WELLS_XLS, EXCEL, DAY]]",
                rows("select template_code, report_system_code, reporting_period from report_template order by 1").toString());
        // The WELLS_XLS blob saved in setup is a default workbook with the Report and EC sheets.
        Map<String, String> blank = cells(stored(), "EC");
        assertEquals("[Report, EC]", blank.get("sheets"));
        assertEquals("[Type, Target cell]", List.of(blank.get("B1"), blank.get("C1")).toString());
    }

    /**
     * Copies the stored WELLS_XLS template blob to stored.xls; rs.next() assumes the row exists.
     */
    private File stored() throws Exception {
        File file = new File(dir, "stored.xls");
        try (Connection conn = ConnectionFactory.getConnection();
             PreparedStatement ps = conn.prepareStatement("select template_blob from report_template where template_code = 'WELLS_XLS'");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            Files.write(file.toPath(), rs.getBytes(1));
        }
        return file;
    }

    @Test
    public void templateUploadStoresTheMappingsInStoredFormAndRefusesOtherSystems() throws Exception {
        String out = upload("example/wells-template.xls", "EXCEL");
        // The printed byte count must equal the length of the stored blob.
        assertTrue(out, out.contains("bytes: " + value("select dbms_lob.getlength(template_blob) from report_template where template_code = 'WELLS_XLS'")));
        assertTrue(out, out.contains("summary: 4 mapping rows converted to internal format, 0 already in internal format."));
        Map<String, String> ec = cells(stored(), "EC");
        // The stored form splits each source: class and attribute in E, then one key per cell from
        // F on.
        assertEquals("[WELL.NAME, @WELLS, $daytime]", List.of(ec.get("E6"), ec.get("F6"), ec.get("G6")).toString());
        assertEquals("[WELL_DAY.OIL_VOL, @WELLS, #C$4]", List.of(ec.get("E7"), ec.get("F7"), ec.get("G7")).toString());

        try {
            // A source missing its closing parenthesis is refused with the cell named.
            upload(template(";READ;B1;;WELL.NAME(@WELLS, $daytime"), "EXCEL");
            fail("a source without its closing parenthesis was stored");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Expected NAME(key, ...) but found 'WELL.NAME(@WELLS, $daytime' in cell EC!E2"));
        }
        try {
            upload("example/wells-template.xls", "JASPER");
            fail("a JASPER template was loaded as Excel");
        } catch (RemoteException e) {
            assertEquals("Upload not supported for REPORT_SYSTEM_CODE='JASPER'.", e.getMessage());
        }
    }

    @Test
    public void templateDownloadGivesTheMappingsInAuthorForm() throws Exception {
        upload("example/wells-template.xls", "EXCEL");
        File file = new File(dir, "download.xls");
        // The SCREEN.-prefixed parameters select the template; the file is named from the code in
        // lowercase.
        String out = run(WEB + "ReportTemplateDownloader", "SCREEN.REPORT_SYSTEM_CODE=EXCEL", "SCREEN.TEMPLATE_CODE=WELLS_XLS", "--out", file.getPath());
        assertTrue(out, out.contains("content type: application/vnd.ms-excel"));
        assertTrue(out, out.contains("disposition: attachment; filename=wells_xls.xls"));
        Map<String, String> ec = cells(file, "EC");
        // Download joins the stored split form back into one source in E and leaves F empty.
        assertEquals("[WELL.NAME(@WELLS, $daytime), null]", java.util.Arrays.asList(ec.get("E6"), ec.get("F6")).toString());
        assertEquals("WELL_DAY.OIL_VOL(@WELLS, #C$4)", ec.get("E7"));

        try {
            // A JASPER system code is refused before anything is written.
            run(WEB + "ReportTemplateDownloader", "REPORT_SYSTEM_CODE=JASPER", "TEMPLATE_CODE=WELLS_XLS", "--out", file.getPath());
            fail("a JASPER template was downloaded as Excel");
        } catch (DownloadContentException e) {
            assertEquals("ERROR: Operation not supported for selected report template.", e.getMessage());
        }
    }
}
