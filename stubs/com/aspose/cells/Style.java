// Stand-in for Aspose Cells (commercial, not served): a cell style as a value, mapped onto a shared Apache POI HSSF cell style when applied.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class Style {

    /** The style this one starts from, or null for the workbook default. */
    final HSSFCellStyle base;
    /** Excel number format, or null to keep the base's. */
    String custom;
    final Font font = new Font();

    Style(HSSFCellStyle base) {
        this.base = base;
    }

    /** Sets an Excel number format, e.g. "dd-MM-yyyy". */
    public void setCustom(String numberFormat) {
        this.custom = numberFormat;
    }

    public Font getFont() {
        return font;
    }
}
