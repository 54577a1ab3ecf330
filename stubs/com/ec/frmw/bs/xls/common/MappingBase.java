// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): the common part of a mapping row (layout in engine/XLSWorkbook).
package com.ec.frmw.bs.xls.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.hssf.util.CellReference;

import com.aspose.cells.Cell;
import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

/**
 * A mapping row. Columns (0-based): 0 disable flag "Y", 1 mapping type, 2 target cell, 3 name or
 * value, 4 source (READ) or report parameter type, 5 report parameter subtype (PARAMETER) or first
 * key (READ/TEMPORARY), 6 data type (PARAMETER/CONSTANT).
 */
public abstract class MappingBase implements IMapping {

    public static final int TYPE_COLUMN = 1;
    public static final int TARGET_COLUMN = 2;
    public static final int NAME_COLUMN = 3;
    public static final int SOURCE_COLUMN = 4;
    public static final int FIRST_KEY_COLUMN = 5;
    public static final int DATA_TYPE_COLUMN = 6;

    public static final List<String> DATA_TYPES = Arrays.asList("STRING", "NUMBER", "INTEGER", "DATE");

    /** "B5", "$B$5", "Sheet1!B5" or "'My sheet'!B5". */
    private static final Pattern CELL_REF = Pattern.compile("((('[^']+')|([^'!]+))!)?\\$?[A-Za-z]{1,3}\\$?[0-9]+");

    protected String mappingType;
    protected final Worksheet sheet;
    protected final int rowIndex;
    protected final String target;
    private final boolean readMapping;
    private final boolean writeMapping;

    protected MappingBase(Worksheet sheet, Row row, boolean readMapping, boolean writeMapping) {
        this.sheet = sheet;
        this.rowIndex = row.getIndex();
        this.readMapping = readMapping;
        this.writeMapping = writeMapping;
        this.mappingType = text(row, TYPE_COLUMN);
        this.target = text(row, TARGET_COLUMN);
    }

    /** The trimmed text of a cell of the row, "" when absent. */
    protected static String text(Row row, int column) {
        Cell cell = row.get(column);
        return cell == null ? "" : cell.getStringValue().trim();
    }

    public static boolean isCellReference(String text) {
        return CELL_REF.matcher(text).matches();
    }

    public String validate() {
        if (target.length() == 0) {
            return "Missing target cell in cell " + getCellName(TARGET_COLUMN) + ".";
        }
        if (!isCellReference(target)) {
            return "Invalid target cell '" + target + "' in cell " + getCellName(TARGET_COLUMN) + ".";
        }
        return null;
    }

    public int getRowNumber() {
        return rowIndex + 1;
    }

    public String getCellName(int column) {
        return new CellReference(sheet.getName(), rowIndex, column, false, false).formatAsString();
    }

    public String getMappingType() {
        return mappingType;
    }

    /** The target cell reference as written. */
    public String getTarget() {
        return target;
    }

    public boolean isReadMapping() {
        return readMapping;
    }

    public boolean isWriteMapping() {
        return writeMapping;
    }

    /**
     * A text value as a cell value of the EC data type: STRING as is, NUMBER a Double, INTEGER a
     * Long, DATE a Date from ISO "yyyy-MM-ddTHH:mm:ss" (also "yyyy-MM-ddTHH:mm" or "yyyy-MM-dd";
     * a 20th summer-time flag character is ignored). Null stays null; "" is null except for STRING.
     */
    public static Object convert(String value, String dataType) throws ParseException {
        if (value == null || dataType == null || "STRING".equals(dataType)) {
            return value;
        }
        String v = value.trim();
        if (v.length() == 0) {
            return null;
        }
        try {
            if ("NUMBER".equals(dataType)) {
                return Double.valueOf(v);
            }
            if ("INTEGER".equals(dataType)) {
                return Long.valueOf(v);
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Not a " + dataType + " value: '" + value + "'.", 0);
        }
        if ("DATE".equals(dataType)) {
            return parseIsoDate(v);
        }
        return value;
    }

    public static Date parseIsoDate(String v) throws ParseException {
        String pattern = v.length() >= 19 ? "yyyy-MM-dd'T'HH:mm:ss" : v.length() == 16 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd";
        String text = v.length() >= 19 ? v.substring(0, 19) : v;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            throw new ParseException("Not an ISO date: '" + v + "'.", pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
        }
        return date;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getCellName(0) + ", type=" + mappingType + ", target=" + target + "]";
    }
}
