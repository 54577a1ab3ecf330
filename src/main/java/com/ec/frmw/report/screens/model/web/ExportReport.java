/*
 * Streams a query result as an Excel workbook for download. writeContent reads REPORT_VIEW and
 * QBL_EXPORT_QUERY_NO from the map stored by init, so init must run first. It then calls buildSql,
 * which assembles a SELECT over the report view from the rows stored for that view and query
 * number in qbl_export_columns, qbl_export_where_cond and qbl_export_order_by, binds the collected
 * condition values, and fills a shared headers list. The executed result and those headers go to
 * produceWorkbook, which writes one sheet with bold headers and typed cells, and the workbook is
 * then saved to the output stream. Column, operator and aggregation names taken from those tables
 * pass TextValidator checks before they are placed in the statement text.
 */
package com.ec.frmw.report.screens.model.web;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Font;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.security.validation.TextValidator;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExportReport implements IStreamingDownloadContent {

    private static final Logger log = Logger.getLogger(ExportReport.class);

    /**
     * Request parameters kept by init and read by getContentDisposition and writeContent; both
     * call get on this map, so they throw a NullPointerException if init has not run.
     */
    private Map<String, String> parameters;
    /**
     * Splits a condition_and_or value into leading opening parentheses, an operator part without
     * parentheses, further opening parentheses and closing parentheses, in that order, and every
     * group may be empty. For example "AND (" gives operator "AND " and openingB "(", and ")"
     * alone gives only closing. Closing parentheses can only come last, so ") AND" fails matches()
     * and is refused.
     */
    private static final Pattern OPERATOR_AND_OR_PATTERN = Pattern.compile("(?<openingA>[(]*) *(?<operator>[^)(]*) *(?<openingB>[(]*)(?<closing>[)]*)");

    /**
     * Produces the excel document from resultset metadata
     *
     * @param rs                the results to be written
     * @param headers           the headers to be used
     * @param exportDateFormat  the cell format used for date columns
     * @return the workbook, or null if there is no result set
     * @throws java.sql.SQLException
     */
    private Workbook produceWorkbook(ResultSet rs, ArrayList<String> headers, String exportDateFormat) throws SQLException {
        log.debug("Converting data to excel...");
        if (rs == null) {
            log.debug("No data found!");
            return null;
        }

        // Create workbook and remove all sheets but the first
        Workbook workbook = new LicensedWorkbook();
        WorksheetCollection worksheets = workbook.getWorksheets();
        // Counts down so that removing one index does not shift the indexes still to be removed;
        // index 0 is kept.
        for (int i = worksheets.getCount() - 1; i > 0; i--) {
            worksheets.removeAt(i);
        }

        // Name the remaining sheet
        Worksheet sheet = worksheets.get(0);
        sheet.setName("ExportReport");
        Cells cells = sheet.getCells();

        // One shared style for all date cells, carrying the configured custom format.
        Style dateStyle = workbook.createStyle();
        dateStyle.setCustom(exportDateFormat);

        ResultSetMetaData metadata = rs.getMetaData();

        int row = 0;
        // Indexed by the 1-based JDBC column number, so slot 0 is unused. It holds a width
        // estimate in characters for each column, which is scaled to the sheet width after the
        // data rows.
        int[] width = new int[metadata.getColumnCount() + 1];

        // Initiate the first row, column headers
        for (int col = 1; col <= metadata.getColumnCount(); col++) {
            // JDBC columns are 1-based and sheet cells are 0-based, hence col - 1; row 0 holds the
            // headers.
            Cell cell = cells.get(row, col - 1);
            // buildSql adds one header per selected column; a "*" select has none, so its columns
            // are headed by their names.
            String colName = headers.isEmpty() ? metadata.getColumnName(col) : headers.get(col - 1);
            // Seeds the width estimate with the header length.
            width[col] = colName.length();
            cell.setValue(colName);

            // Bold all headers
            Style cellStyle = cell.getStyle();
            Font cellFont = cellStyle.getFont();
            cellFont.setBold(true);
            cell.setStyle(cellStyle);

            // Calculate column width
            int size = metadata.getColumnDisplaySize(col);
            // Date columns get a fixed estimate of 14 in place of the header length.
            if (metadata.getColumnTypeName(col).equals("DATE")) {
                width[col] = 14;
            }
            cells.getColumns().get(col - 1);
            // Provisional width from the driver's display size, capped at 40 characters; for
            // example a size of 100 gives 50. The final loop overwrites it.
            cells.setColumnWidth(col - 1, (float) (1.25 * Math.min(40, size)));

            log.debug("Column " + col + " has data type: " + metadata.getColumnTypeName(col) + " width: " + size);

        }

        // Write data rows
        while (rs.next()) {
            // Data starts at row 1, under the headers; a null value leaves its cell empty.
            row++;
            for (int col = 1; col <= metadata.getColumnCount(); col++) {
                Cell cell = cells.get(row, col - 1);
                if (rs.getObject(col) != null) {
                    String dataType = metadata.getColumnTypeName(col);
                    switch (dataType) {
                        case "DATE": {
                            // DATE columns are read as timestamps so the time of day is kept, then
                            // written as a calendar with the shared date style.
                            Timestamp ts = rs.getTimestamp(col);
                            GregorianCalendar cal = new GregorianCalendar();
                            cal.setTimeInMillis(ts.getTime());
                            cell.setValue(cal);
                            cell.setStyle(dateStyle);
                            break;
                        }
                        case "CLOB": {
                            // Large objects are written as a marker text, not as their content.
                            cell.setValue("#CLOB#");
                            break;
                        }
                        case "BLOB": {
                            cell.setValue("#BLOB#");
                            break;
                        }
                        case "CHAR":
                        // Only text columns widen the estimate, up to the length of their longest
                        // value.
                        case "VARCHAR2": {
                            String string = rs.getString(col);
                            cell.setValue(string);
                            width[col] = Math.max(width[col], string.length());
                            break;
                        }
                        default: {
                            // Any other type, such as NUMBER, is written as the JDBC object it
                            // comes back as.
                            cell.setValue(rs.getObject(col));
                        }
                    }
                }
            }
        }

        // Adjust column width
        for (int col = 1; col <= metadata.getColumnCount(); col++) {
            // The final width is 1.25 per estimated character, capped at 255. For example, a
            // longest text of 30 gives 37.5, and one of 300 gives 255.
            cells.setColumnWidth(col - 1, Math.min(1.25 * width[col], 255));
        }
        return workbook;
    }

    /**
     * Builds SQL Statement from view name and export query no.
     *
     * @param conn source connection
     * @param reportView the name of the view to be resolved
     * @param qbl_export_query_no the name of the query to be resolved
     * @param headers collects the column headers
     * @return the prepared statement with its parameters set
     * @throws FinderException
     * @throws NamingException
     * @throws SQLException
     */
    private PreparedStatement buildSql(Connection conn, String reportView, String qbl_export_query_no, List<String> headers) throws FinderException, NamingException, SQLException {
        // Filled by findColumns with the expressions of the non-aggregated columns.
        List<String> groupBy = new ArrayList<>();
        // Filled through makeValue in the same order as the ? placeholders it writes into the
        // where text.
        List<String> conditionValues = new ArrayList<>();

        // Row cap from the customisation property, read as a double for the current time; null or
        // negative means no cap.
        Double maxNumberOfRows = CustomiseMgr.getCustomiseView().getProperty("/com.ec.frmw.report.screens/export_to_excel_max_number_of_rows").getValueDouble(new Date(System.currentTimeMillis()));

        // Must run before columnCount and the GROUP BY check, because it fills groupBy and
        // headers.
        List<String> columns = findColumns(conn, reportView, qbl_export_query_no, groupBy, headers);
        int columnCount = columns.size();
        String whereCondition = findWhereCondition(conn, reportView, qbl_export_query_no, conditionValues);
        String orderBy = findOrderBy(conn, reportView, qbl_export_query_no);

        // With no configured columns the query selects *, and headers stays empty.
        String columnsString = columns.isEmpty() ? "*" : StringUtils.join(columns, ", ");

        // The view name is put straight into the statement, so it must be a plain object name
        if (reportView != null && !TextValidator.isValidSqlObjectName(reportView)) {
            throw new SQLException("The view " + reportView + " is not a valid database object, and is a potential security threat.");
        }

        StringBuilder sql = new StringBuilder().append("SELECT ").append(columnsString).append(" FROM ").
                append(reportView).append(" ");

        if (!StringUtils.isBlank(whereCondition)) {
            log.debug("Adding whereCondition");
            sql.append(" WHERE ").append(whereCondition);
        }
        // GROUP BY is added only when some column is aggregated, which leaves fewer group-by
        // entries than columns, and at least one is not. For example, 3 columns with 1 SUM give 2
        // entries; if all are aggregated, no GROUP BY is added.
        if (columnCount > groupBy.size() && !groupBy.isEmpty()) {
            sql.append(" GROUP BY ");
            boolean addSep = false;
            for (String col : groupBy) {
                if (addSep) {
                    sql.append(", ");
                }
                sql.append(col);
                addSep = true;
            }
        }

        if (!StringUtils.isBlank(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (maxNumberOfRows != null && maxNumberOfRows >= 0) {
            // Wraps the ordered query in an outer select filtered by ROWNUM, so the cap applies
            // after ordering. For example, a cap of 500 appends "WHERE ROWNUM <= 500.0", since the
            // Double is appended in its printed form.
            sql.insert(0, "SELECT * FROM (");
            sql.append(") WHERE ROWNUM <= ").append(maxNumberOfRows);
        }

        if (log.isDebugEnabled()) {
            log.debug("SQL built: >" + sql + "<");
        }
        PreparedStatement ps = conn.prepareStatement(sql.toString());

        for (int i = 0; i < conditionValues.size(); i++) {
            // Binds by 1-based position, in the order in which makeValue added the values.
            ps.setString(i + 1, conditionValues.get(i));
            log.debug("Setting parameter " + (i + 1) + " to " + conditionValues.get(i));
        }
        // The caller executes the statement and releases it.
        return ps;
    }

    /**
     * Joins the stored ordering columns in their sort_order, each followed by ASC or DESC. For
     * example, rows A with N and B with Y give "A ASC, B DESC", and a null descending flag sorts
     * ascending. No rows give an empty string, which buildSql skips.
     */
    private String findOrderBy(Connection conn, String reportView, String qbl_export_query_no) throws SQLException {
        String sql = "select o.column_name,decode(o.descending,'N','ASC','Y','DESC',NULL,'ASC') sort_order"
                + " from qbl_export_order_by o where o.object_id = ? "
                + " and o.QBL_EXPORT_QUERY_NO = ? order by o.sort_order";
        StringBuilder orderBy = new StringBuilder();

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            try (ResultSet rs = pstmt.executeQuery()) {
                String separator = null;
                while (rs.next()) {
                    String colName = rs.getString("column_name");
                    if (!TextValidator.isValidSqlObjectName(colName)) {
                        throw new SQLException("The column " + colName + " is not a valid database column, and is a potential security threat.");
                    }
                    // The separator is written before every item except the first.
                    if (separator == null) {
                        separator = ", ";
                    } else {
                        orderBy.append(separator);
                    }
                    orderBy.append(colName).append(" ").append(rs.getString("sort_order"));
                }
            }
        }
        String orderByString = orderBy.toString();
        log.debug("Order by found: >" + orderByString + "<");
        return orderByString;
    }

    /**
     * Builds the WHERE text from the stored conditions in sort order, each as column, operator and
     * the value text from makeValue, and collects the bind values into conditionValues. The and/or
     * value of one row sets the separator placed before the next row's condition. Only the closing
     * parentheses of the last row's and/or are appended after the loop.
     */
    private String findWhereCondition(Connection conn, String reportView, String qbl_export_query_no, List<String> conditionValues) throws SQLException {
        String sql = "select w.condition_column,w.condition_operator,w.condition_value,"
                + "w.condition_and_or,w.condition_compare_with from qbl_export_where_cond w "
                + "where w.object_id = ? and w.QBL_EXPORT_QUERY_NO = ? order by w.sort_order";
        StringBuilder whereCondition = new StringBuilder();
        // Empty before the first condition and after any row whose and/or is blank.
        String separator = "";
        String trailingParenthesis = "";

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String compareWith = rs.getString("condition_compare_with");
                    String conditionValue = rs.getString("condition_value");

                    String condColumn = rs.getString("condition_column");
                    if (!TextValidator.isValidSqlObjectName(condColumn)) {
                        throw new SQLException("The column " + condColumn + " is not a valid database column, and is a potential security threat.");
                    }

                    String condOperator = rs.getString("condition_operator");
                    if (!TextValidator.isValidSqlOperator(condOperator)) {
                        throw new SQLException("'" + condOperator + "'" + " is not a valid operator, and is a potential security threat.");
                    }

                    // For example, column QTY, operator > and compare type NUMBER append "QTY >
                    // to_number(?) " after the current separator.
                    whereCondition.append(separator) .append(condColumn).append(" ") .append(condOperator).append(" ") .append(makeValue(conn, reportView, conditionValues, compareWith, conditionValue));

                    String andOr = rs.getString("condition_and_or");
                    if (!StringUtils.isBlank(andOr)) {
                        Matcher andOrMatcher = OPERATOR_AND_OR_PATTERN.matcher(andOr);
                        if (!andOrMatcher.matches()) {
                            throw new SQLException("'" + andOr + "'" + " is not a valid operator, and is a potential security threat.");
                        }
                        String andOrOperator = andOrMatcher.group("operator");
                        // The separator only changes when the operator part is valid; an invalid
                        // one is refused, and parentheses alone keep the previous separator.
                        if (TextValidator.isValidSqlOperator(andOrOperator)) {
                            // The whole and/or text, parentheses included, becomes the separator;
                            // for example "AND (" puts " AND ( " before the next condition.
                            separator = " " + andOr + " ";
                        } else if (!StringUtils.isBlank(andOrOperator)) {
                            throw new SQLException("'" + andOr + "'" + " is not a valid operator, and is a potential security threat.");
                        }
                        // Overwritten on each row, so only the last row's closing parentheses are
                        // appended after the loop.
                        trailingParenthesis = andOrMatcher.group("closing");
                    } else {
                        separator = "";
                    }
                }
            }
        }
        whereCondition.append(trailingParenthesis);
        String whereConditionString = whereCondition.toString();

        if (log.isDebugEnabled()) {
            log.debug("sql:" + sql);
            log.debug("object_id = " + reportView);
            log.debug("qbl_export_query_no " + qbl_export_query_no);
            log.debug("Where conditions found: >" + whereConditionString + "<");
        }
        return whereConditionString;
    }

    /**
     * Reads the included columns for the view and query number, ordered by their column_id in
     * all_tab_columns, and turns each row into a select item with makeColumn. makeColumn also
     * fills groupBy and headers in that same order.
     */
    private List<String> findColumns(Connection conn, String reportView, String qbl_export_query_no, List<String> groupBy, List<String> headers) throws SQLException {
        String sql = "select e.column_name, (select t.column_id from all_tab_columns t "
                + "where t.table_name = e.object_id and t.COLUMN_NAME = e.column_name) as column_id, "
                + "trunc_date_to, from_unit, to_unit, aggregation, column_header from qbl_export_columns e "
                + "where e.object_id = ? and e.include_in_result = 'Y' and e.QBL_EXPORT_QUERY_NO = ? order by 2";
        List<String> columns = new ArrayList<>();

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, reportView);
            pstmt.setString(2, qbl_export_query_no);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    columns.add(makeColumn(rs, groupBy, headers));
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("sql:" + sql);
            log.debug("object_id = " + reportView);
            log.debug("qbl_export_query_no " + qbl_export_query_no);
            log.debug("Columns found: >" + columns + "<");
        }
        return columns;
    }

    /**
     * Builds one select item aliased to the column name; for example SUM on QTY with units A and B
     * gives "EcDp_Unit.convertValue(SUM(QTY), 'A', 'B') as QTY ". A non-null trunc_date_to takes
     * precedence, so aggregation and unit conversion are not applied to that column.
     */
    private String makeColumn(ResultSet rs, List<String> groupBy, List<String> headers) throws SQLException {
        String colName = rs.getString("COLUMN_NAME");
        String truncDate = rs.getString("trunc_date_to");
        String fromUnit = rs.getString("from_unit");
        String toUnit = rs.getString("to_unit");
        String aggregation = rs.getString("aggregation");
        String header = rs.getString("column_header");

        String col = colName;
        if (!TextValidator.isValidSqlObjectName(colName)) {
            throw new SQLException("The column name " + colName + " is not a valid sql column name, and is a potentioal security threat.");
        }
        if (header == null || header.length() == 0) {
            header = colName;
        }

        log.debug("Adding column " + colName);
        // A header is added for every included column, so headers lines up with the select-list
        // positions that produceWorkbook reads.
        headers.add(header);

        if (truncDate != null) {
            // For example, unit MM on column D gives TRUNC(D,'MM').
            col = "TRUNC(" + colName + "," + toSqlLiteral(truncDate) + ")";
        } else {
            if (aggregation != null && !aggregation.equals("N/A")) {
                if (!TextValidator.isValidSqlObjectName(aggregation)) {
                    throw new SQLException("The aggregation " + aggregation + " is not a valid sql function name, and is a potential security threat.");
                }
                col = aggregation + "(" + colName + ")";
            }
            if (fromUnit != null && toUnit != null) {
                col = "EcDp_Unit.convertValue(" + col + ", " + toSqlLiteral(fromUnit) + ", " + toSqlLiteral(toUnit) + ")";
            }
        }

        // Non-aggregated expressions, including truncated and converted ones, are the ones listed
        // in GROUP BY.
        if (aggregation == null || aggregation.equals("N/A")) {
            groupBy.add(col);
        }
        return col + " as " + colName + " ";
    }

    /**
     * Wraps the value in single quotes and doubles every quote inside it; for example O'K becomes
     * 'O''K'.
     */
    private static String toSqlLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Returns the value text for one condition. For the DATE, NUMBER and default cases it also
     * appends the raw value to conditionValues, matching the ? it returns. DATE expects date-time
     * text that fits the to_date mask. COLUMN returns the verified column name and adds no bind
     * value, so the condition compares two columns.
     */
    private String makeValue(Connection conn, String reportView, List<String> conditionValues, String compareWith, String conditionValue) throws SQLException {
        String ret;
        // A null compareWith compares with the value as it stands, as any other unknown one does.
        switch (StringUtils.defaultString(compareWith)) {
            case "DATE":
                ret = "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ";
                break;
            case "NUMBER":
                ret = "to_number(?) ";
                break;
            case "COLUMN":
                return verifyColumnName(conn, reportView, conditionValue);

            default:
                ret = "? ";
        }
        conditionValues.add(conditionValue);
        return ret;
    }

    /**
     * Looks the column up in all_tab_columns for the given table and returns the stored name; no
     * match throws SQLException. The result set and statement are closed in finally either way.
     */
    private String verifyColumnName(Connection conn, String table, String columnName) throws SQLException{
        String sql = "select t.column_name from all_tab_columns t where t.table_name = ? and t.COLUMN_NAME = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = null;
        try{
            ps.setString(1, table);
            ps.setString(2, columnName);
            rs = ps.executeQuery();
            if(!rs.next()){
                throw new SQLException("Column name " + columnName + " does not exist in " + table);
            }
            return rs.getString(1);
        }finally{
            if(rs != null){
                rs.close();
            }
            ps.close();
        }
    }

    /**
     * Only stores the map; nothing is read until the content is requested.
     */
    @Override
    public void init(final Map<String, String> parameterMap) throws DownloadContentException {
        this.parameters = parameterMap;
    }

    public InputStream getInputStream() throws DownloadContentException {
        // No input stream is provided; writeContent produces the bytes.
        return null;
    }

    @Override
    public void cleanup() {
    }

    public String getCacheControl() throws DownloadContentException {
        return "";
    }

    public String getContentType() throws DownloadContentException {
        return "application/vnd.ms-excel";
    }

    public String getContentDisposition() throws DownloadContentException {
        // Builds the file name from view, user id and query number; for example view V, user U and
        // query 3 give V_U_3.xls.
        final String reportView = parameters.get("REPORT_VIEW");
        final String qbl_export_query_no = parameters.get("QBL_EXPORT_QUERY_NO");
        final String userId = ECSessionContext.getUserId();
        String exportFile = reportView + "_" + userId + "_" + qbl_export_query_no + ".xls";
        return "attachment; filename=" + TextResourceHelper.removeCRLF(exportFile) + " ;";
    }

    /**
     * Runs the export end to end: opens a connection, reads the date format, builds and executes
     * the query, and saves the workbook. The connection, statement and result set are released in
     * finally on every path. SQL, naming, finder and workbook library errors surface as
     * DownloadContentException.
     */
    @Override
    public void writeContent(OutputStream out) throws DownloadContentException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // FORMAT is only logged here.
        final String reportFormat = parameters.get("FORMAT");
        log.debug("Report Format: " + reportFormat);

        final String qbl_export_query_no = parameters.get("QBL_EXPORT_QUERY_NO");
        log.debug("Report QBL_EXPORT_QUERY_NO: " + qbl_export_query_no);

        try {
            conn = ConnectionFactory.getConnection();
            String exportDateFormat = CustomiseMgr.getCustomiseView().getProperty("/com.ec.frmw.report.screens/export_to_excel_dateformat").getValueString();
            if (StringUtils.isBlank(exportDateFormat)) {
                // A blank configured format falls back to day-month-year.
                exportDateFormat = "dd-MM-yyyy";
            }
            String reportView = parameters.get("REPORT_VIEW");
            ArrayList<String> headers = new ArrayList<>();
            pstmt = buildSql(conn, reportView, qbl_export_query_no, headers);
            rs = pstmt.executeQuery();
            // The workbook is null only for a null result set, and then nothing is written.
            Workbook wb = produceWorkbook(rs, headers, exportDateFormat);
            try {
                if (wb != null) {
                    wb.save(out, 5);
                }
            } catch (Exception e) {
                log.error("Error in aspose library : " + e.toString(), e);
                throw new DownloadContentException(e);
            }

        } catch (SQLException | NamingException | FinderException e) {
            log.error("Error exporting report : " + e.toString(), e);
            throw new DownloadContentException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }

    }
}
