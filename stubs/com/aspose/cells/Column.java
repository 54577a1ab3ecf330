// Stand-in for Aspose Cells (commercial, not served): a column of a worksheet (the code only fetches it).
package com.aspose.cells;

public class Column {

    Column() {
    }
}
