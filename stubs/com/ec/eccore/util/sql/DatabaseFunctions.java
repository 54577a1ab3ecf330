// Stand-in for the Oracle built-ins and the product's PL/SQL packages that the module's SQL calls; db/functions.sql makes them H2 aliases.
package com.ec.eccore.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class DatabaseFunctions {

    private DatabaseFunctions() {
    }

    /** EMPTY_BLOB(): a zero-length BLOB value. */
    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** EcDp_System_Key.assignNextNumber(table): the next key of the table, counted in ec_system_key. */
    public static long assignNextNumber(Connection conn, String table) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select max_number from ec_system_key where table_name = ? for update")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                long next = rs.next() ? rs.getLong(1) + 1 : 1;
                String sql = next == 1 ? "insert into ec_system_key (max_number, table_name) values (?, ?)"
                        : "update ec_system_key set max_number = ? where table_name = ?";
                try (PreparedStatement update = conn.prepareStatement(sql)) {
                    update.setLong(1, next);
                    update.setString(2, table);
                    update.executeUpdate();
                }
                return next;
            }
        }
    }

    /** EcDp_Date_Time.getCurrentSysdate(): the current time. */
    public static Timestamp getCurrentSysdate() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** ecbp_report.isReportDefInGroup(def, group): Y when the definition's group is the group or lies below it. */
    public static String isReportDefInGroup(Connection conn, Long reportDefinitionNo, String groupCode) throws SQLException {
        String group = string(conn, "select rep_group_code from report_definition where report_definition_no = ?", reportDefinitionNo);
        for (int depth = 0; group != null && depth < 100; depth++) {
            if (group.equals(groupCode)) {
                return "Y";
            }
            group = string(conn, "select parent_rep_group_code from report_definition_group where rep_group_code = ?", group);
        }
        return "N";
    }

    /** ue_report.getAttachmentName(report_no): "<runnable name>_<report date>", or null when the report has no report date. */
    public static String getAttachmentName(Connection conn, Long reportNo) throws SQLException {
        return string(conn, "select report_runable_name || '_' || to_char(report_date, 'YYYY-MM-DD') from report where report_no = ? and report_date is not null", reportNo);
    }

    /** ue_report.getZipFileName(report_no, exec_order): "<runnable name>_<exec order>.<item format>". */
    public static String getZipFileName(Connection conn, Long reportNo, Long execOrder) throws SQLException {
        return string(conn, "select r.report_runable_name || '_' || ri.exec_order || '.' || lower(ri.format_code)"
                + " from report r, report_item ri where r.report_no = ri.report_no and ri.report_no = ? and ri.exec_order = ?", reportNo, execOrder);
    }

    /** The first column of the first row of the query with these bind values, or null. */
    static String string(Connection conn, String sql, Object... keys) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < keys.length; i++) {
                ps.setObject(i + 1, keys[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    // Report screens (downloads, published reports, transformers)

    /**
     * ue_report.generateXml(arg1..arg7): the report data XML, root &lt;data&gt;. Each non-null argument
     * becomes &lt;argument no="n"&gt;; arg1 is a report number: that REPORT row becomes an
     * &lt;object name="REPORT"&gt; and each of its REPORT_PARAM rows an &lt;object name="REPORT_PARAM"&gt;,
     * their columns as &lt;property name=".." datavalue=".."/&gt;.
     */
    public static java.sql.Clob generateXml(Connection conn, String arg1, String arg2, String arg3, String arg4,
            String arg5, String arg6, String arg7) throws SQLException {
        org.dom4j.Element data = org.dom4j.DocumentHelper.createElement("data");
        String[] args = {arg1, arg2, arg3, arg4, arg5, arg6, arg7};
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                data.addElement("argument").addAttribute("no", String.valueOf(i + 1)).setText(args[i]);
            }
        }
        if (arg1 != null) {
            addObjects(conn, data, "REPORT", "select report_no, report_runable_name, status, format_code,"
                    + " to_char(report_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') report_date from report where report_no = ?", arg1);
            addObjects(conn, data, "REPORT_PARAM", "select parameter_name, parameter_type, parameter_sub_type, parameter_value"
                    + " from report_param where report_no = ? order by sort_order, parameter_name", arg1);
        }
        java.sql.Clob clob = conn.createClob();
        clob.setString(1, org.dom4j.DocumentHelper.createDocument(data).asXML());
        return clob;
    }

    private static void addObjects(Connection conn, org.dom4j.Element data, String name, String sql, String key) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    org.dom4j.Element object = data.addElement("object").addAttribute("name", name);
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        object.addElement("property").addAttribute("name", rs.getMetaData().getColumnLabel(c))
                                .addAttribute("datavalue", rs.getString(c) == null ? "" : rs.getString(c));
                    }
                }
            }
        }
    }
}
