// Stand-in for Aspose Cells (commercial, not served): a cell, over an Apache POI HSSF cell.
package com.aspose.cells;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFErrorConstants;

public class Cell {

    private final Workbook workbook;
    private final HSSFCell cell;

    Cell(Workbook workbook, HSSFCell cell) {
        this.workbook = workbook;
        this.cell = cell;
    }

    /**
     * Sets the value by its type: null clears the cell; numbers (BigDecimal, Integer, ...) become
     * numeric; Date (also java.sql.Date/Timestamp) and Calendar become Excel dates, and a cell
     * still in General format then gets a date format; Boolean stays boolean; anything else is
     * stored as its text.
     */
    public void setValue(Object value) {
        if (value == null) {
            cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
        } else if (value instanceof String) {
            cell.setCellValue((String) value);
        } else if (value instanceof Number) {
            cell.setCellValue(value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date || value instanceof Calendar) {
            Date date = value instanceof Date ? (Date) value : ((Calendar) value).getTime();
            cell.setCellValue(date);
            if (cell.getCellStyle().getDataFormat() == 0) {
                Style style = getStyle();
                style.setCustom(HSSFDateUtil.getExcelDate(date) % 1 == 0 ? "yyyy-mm-dd" : "yyyy-mm-dd hh:mm:ss");
                setStyle(style);
            }
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** The value: null (blank), String, Double, Boolean or, for a date-formatted number, Date. */
    public Object getValue() {
        int type = cell.getCellType();
        if (type == HSSFCell.CELL_TYPE_FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
        case HSSFCell.CELL_TYPE_NUMERIC:
            return HSSFDateUtil.isCellDateFormatted(cell) ? (Object) cell.getDateCellValue() : (Object) cell.getNumericCellValue();
        case HSSFCell.CELL_TYPE_STRING:
            return cell.getRichStringCellValue().getString();
        case HSSFCell.CELL_TYPE_BOOLEAN:
            return cell.getBooleanCellValue();
        case HSSFCell.CELL_TYPE_ERROR:
            return HSSFErrorConstants.getText(cell.getErrorCellValue());
        default:
            return null;
        }
    }

    /** The value as shown, formatted with the cell's number format; formulas show their result. */
    public String getStringValue() {
        if (cell.getCellType() != HSSFCell.CELL_TYPE_FORMULA) {
            return workbook.formatter.formatCellValue(cell);
        }
        switch (cell.getCachedFormulaResultType()) {
        case HSSFCell.CELL_TYPE_NUMERIC:
            HSSFCellStyle style = cell.getCellStyle();
            return workbook.formatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(), style.getDataFormatString());
        case HSSFCell.CELL_TYPE_STRING:
            return cell.getRichStringCellValue().getString();
        case HSSFCell.CELL_TYPE_BOOLEAN:
            return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
        case HSSFCell.CELL_TYPE_ERROR:
            return HSSFErrorConstants.getText(cell.getErrorCellValue());
        default:
            return "";
        }
    }

    /** A copy of the cell's style; changes take effect through setStyle. */
    public Style getStyle() {
        return new Style(cell.getCellStyle());
    }

    public void setStyle(Style style) {
        cell.setCellStyle(workbook.toPoiStyle(style));
    }
}
