// Stand-in for Aspose Cells (commercial, not served): the columns of a worksheet's cells.
package com.aspose.cells;

public class ColumnCollection {

    ColumnCollection() {
    }

    /**
     * This stub ignores the index, unlike Aspose Cells, which returns that column.
     */
    public Column get(int index) {
        return new Column();
    }
}
