// Stand-in for Aspose Cells (commercial, not served): the cells of a worksheet, over an Apache POI HSSF sheet.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

public class Cells {

    private final Workbook workbook;
    private final HSSFSheet sheet;
    private final ColumnCollection columns = new ColumnCollection();

    Cells(Workbook workbook, HSSFSheet sheet) {
        this.workbook = workbook;
        this.sheet = sheet;
    }

    /** The cell at (row, column), both 0-based; created when absent. */
    public Cell get(int row, int column) {
        HSSFRow r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        HSSFCell c = r.getCell(column);
        if (c == null) {
            c = r.createCell(column);
        }
        return new Cell(workbook, c);
    }

    public ColumnCollection getColumns() {
        return columns;
    }

    /** Width in characters, 0 to 255. */
    public void setColumnWidth(int column, double width) {
        sheet.setColumnWidth(column, (int) Math.round(Math.max(0, Math.min(255, width)) * 256));
    }

    /** Index of the last row holding cells, or -1 for an empty sheet. */
    public int getMaxDataRow() {
        return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
    }

    /** The row at that 0-based index, or null when it does not exist (nothing is created). */
    public Row checkRow(int row) {
        HSSFRow r = sheet.getRow(row);
        return r == null ? null : new Row(workbook, r);
    }

    /** Index of the last column holding cells, or -1 for an empty sheet. */
    public int getMaxDataColumn() {
        int max = -1;
        for (HSSFRow row : Workbook.rows(sheet)) {
            max = Math.max(max, row.getLastCellNum() - 1);
        }
        return max;
    }

    /** Width in characters. */
    public double getColumnWidth(int column) {
        return sheet.getColumnWidth(column) / 256.0;
    }
}
