// Stand-in for Aspose Cells (commercial, not served): a row of a worksheet, over an Apache POI HSSF row.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class Row {

    private final Workbook workbook;
    private final HSSFRow row;

    Row(Workbook workbook, HSSFRow row) {
        this.workbook = workbook;
        this.row = row;
    }

    /** The cell in that 0-based column, or null when it does not exist. */
    public Cell get(int column) {
        HSSFCell cell = row.getCell(column);
        return cell == null ? null : new Cell(workbook, cell);
    }

    /** 0-based row index. */
    public int getIndex() {
        return row.getRowNum();
    }
}
