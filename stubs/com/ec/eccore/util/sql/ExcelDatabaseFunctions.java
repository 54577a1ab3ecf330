// Stand-in for the Oracle built-ins and the product's PL/SQL package functions that the Excel report SQL calls (class metadata, report templates, LOBs, date truncation, unit conversion); db/functions.sql makes them H2 aliases.
package com.ec.eccore.util.sql;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public final class ExcelDatabaseFunctions {

    /** Date-handling columns of a class view, in the order they are listed (valid-from first, then valid-to). */
    private static final List<String> DATE_COLUMNS = Arrays.asList("DAYTIME", "FROM_DATE", "START_DATE", "END_DATE", "PRODUCTION_DAY");

    /** Column titles of a mapping sheet (see the XLS engine's XLSWorkbook). */
    private static final String[] MAPPING_HEADER = {"Disabled", "Type", "Target cell", "Name / value", "Source / keys", "Keys", "Data type"};

    private ExcelDatabaseFunctions() {
    }

    /** TO_NUMBER(text): null for null or blank text. */
    public static BigDecimal toNumber(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
    }

    /** dbms_lob.getlength(lob): its length in bytes, null for null. */
    public static Long getLength(byte[] lob) {
        return lob == null ? null : (long) lob.length;
    }

    /** ecdp_classmeta.getClassViewName(class): the class's data view DV_&lt;class&gt;. */
    public static String getClassViewName(String className) {
        return className == null ? null : "DV_" + className.toUpperCase();
    }

    /** ecdp_classmeta.getClassDateHandeling(class, class_type): OBJECT for object classes (valid from DAYTIME to END_DATE), else the class type. */
    public static String getClassDateHandeling(String className, String classType) {
        return "OBJECT".equals(classType) ? "OBJECT" : classType;
    }

    /** ecdp_calc_meta.getDateHandlingProperties(class): the date-handling columns its view has, comma separated, or null. */
    public static String getDateHandlingProperties(Connection conn, String className) throws SQLException {
        List<String> found = new ArrayList<String>();
        try (PreparedStatement ps = conn.prepareStatement("select column_name from all_tab_columns where table_name = ?")) {
            ps.setString(1, getClassViewName(className));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    found.add(rs.getString(1));
                }
            }
        }
        StringBuilder props = new StringBuilder();
        for (String column : DATE_COLUMNS) {
            if (found.contains(column)) {
                props.append(props.length() == 0 ? "" : ",").append(column);
            }
        }
        return props.length() == 0 ? null : props.toString();
    }

    /** ec_class.class_type(class). */
    public static String classType(Connection conn, String className) throws SQLException {
        return DatabaseFunctions.string(conn, "select class_type from class where class_name = ?", className);
    }

    /** Ec_Class_Attribute.data_type(class, sql_syntax): the attribute's EC data type, null when the class has no such attribute. */
    public static String dataType(Connection conn, String className, String sqlSyntax) throws SQLException {
        return DatabaseFunctions.string(conn, "select data_type from class_attribute where class_name = ? and sql_syntax = ?", className, sqlSyntax);
    }

    /** EcDb_Utils.toEcDataType(oracle_type): STRING, NUMBER, INTEGER or DATE. */
    public static String toEcDataType(String oracleType) {
        if (oracleType == null) {
            return null;
        }
        switch (oracleType.toUpperCase()) {
        case "NUMBER": case "FLOAT": return "NUMBER";
        case "INTEGER": return "INTEGER";
        case "DATE": return "DATE";
        default: return "STRING";
        }
    }

    /** ecdp_date_time.getProductionDayOffset(production_day_id, daytime): hours from midnight to the production day start, null for no production day. */
    public static Integer getProductionDayOffset(Connection conn, String productionDayId, Timestamp daytime) throws SQLException {
        String offset = productionDayId == null ? null
                : DatabaseFunctions.string(conn, "select offset_hours from production_day where production_day_id = ?", productionDayId);
        return offset == null ? null : Integer.valueOf(offset);
    }

    /** Ec_Report_Template.Template_Blob(template_code). */
    public static byte[] templateBlob(Connection conn, String templateCode) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select template_blob from report_template where template_code = ?")) {
            ps.setString(1, templateCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    /**
     * EcDp_LOB.getBlobTemplate(type, code): for XLS_REPORT/DEFAULT a blank Excel report template,
     * a sheet "Report" and the mapping sheet "EC" with its column titles; null for other templates.
     */
    public static byte[] getBlobTemplate(String type, String code) throws java.io.IOException {
        if (!"XLS_REPORT".equals(type) || !"DEFAULT".equals(code)) {
            return null;
        }
        HSSFWorkbook workbook = new HSSFWorkbook();
        workbook.createSheet("Report");
        HSSFRow header = workbook.createSheet("EC").createRow(0);
        for (int c = 0; c < MAPPING_HEADER.length; c++) {
            header.createCell(c).setCellValue(MAPPING_HEADER[c]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    /** ecbp_report.setReportTmplParam(template, name, type, sub_type, can_enter, multi, list_order, user): adds or replaces the template parameter. */
    public static void setReportTmplParam(Connection conn, String templateCode, String name, String type, String subType,
            String canEnter, String multi, Integer listOrder, String userId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("merge into report_template_param (template_code, parameter_name, parameter_type,"
                + " parameter_sub_type, parameter_can_enter, parameter_multi, list_order, last_updated_by) key (template_code, parameter_name)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, templateCode);
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, subType);
            ps.setString(5, canEnter);
            ps.setString(6, multi);
            ps.setObject(7, listOrder);
            ps.setString(8, userId);
            ps.executeUpdate();
        }
    }

    /** TRUNC(date, format): the date truncated to the start of its year, quarter, month, day, hour or minute, as Oracle's format models name them. */
    public static Timestamp trunc(Timestamp date, String format) throws SQLException {
        if (date == null || format == null) {
            return null;
        }
        LocalDateTime time = date.toLocalDateTime();
        switch (format.toUpperCase()) {
        case "YYYY": case "YEAR": return Timestamp.valueOf(time.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS));
        case "Q": return Timestamp.valueOf(time.withDayOfMonth(1).withMonth((time.getMonthValue() - 1) / 3 * 3 + 1).truncatedTo(ChronoUnit.DAYS));
        case "MM": case "MONTH": return Timestamp.valueOf(time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS));
        case "DD": return Timestamp.valueOf(time.truncatedTo(ChronoUnit.DAYS));
        case "HH": case "HH24": return Timestamp.valueOf(time.truncatedTo(ChronoUnit.HOURS));
        case "MI": return Timestamp.valueOf(time.truncatedTo(ChronoUnit.MINUTES));
        // Only these format models are handled. Oracle's TRUNC also accepts others, such as DDD,
        // J, MON or IW, which throw here instead.
        default: throw new SQLException("bad precision specifier: " + format);
        }
    }

    /** EcDp_Unit.convertValue(value, from_unit, to_unit): the value times the factor of unit_conversion; the same unit gives the value back. */
    public static BigDecimal convertValue(Connection conn, BigDecimal value, String fromUnit, String toUnit) throws SQLException {
        if (value == null || fromUnit.equals(toUnit)) {
            return value;
        }
        String factor = DatabaseFunctions.string(conn, "select factor from unit_conversion where from_unit = ? and to_unit = ?", fromUnit, toUnit);
        if (factor == null) {
            throw new SQLException("No conversion from " + fromUnit + " to " + toUnit);
        }
        return value.multiply(new BigDecimal(factor));
    }
}
