// Stand-in for Aspose Cells (commercial, not served): a worksheet's page setup, over the Apache POI HSSF print setup.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFSheet;

public class PageSetup {

    private final HSSFSheet sheet;

    PageSetup(HSSFSheet sheet) {
        this.sheet = sheet;
    }

    /** 0 = landscape, 1 = portrait. */
    public void setOrientation(int orientation) {
        sheet.getPrintSetup().setLandscape(orientation == 0);
    }

    public void setFitToPagesWide(int pages) {
        sheet.setFitToPage(true);
        sheet.getPrintSetup().setFitWidth((short) pages);
    }

    public void setFitToPagesTall(int pages) {
        sheet.setFitToPage(true);
        sheet.getPrintSetup().setFitHeight((short) pages);
    }

    /** Excel paper size code, e.g. 1 = Letter, 9 = A4. */
    public void setPaperSize(int paperSize) {
        sheet.getPrintSetup().setPaperSize((short) paperSize);
    }
}
