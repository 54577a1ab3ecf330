// Stand-in for Aspose Cells (commercial, not served): a worksheet, over an Apache POI HSSF sheet.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFSheet;

public class Worksheet {

    private final Workbook workbook;
    final HSSFSheet sheet;
    private final Cells cells;
    private final PageSetup pageSetup;

    Worksheet(Workbook workbook, HSSFSheet sheet) {
        this.workbook = workbook;
        this.sheet = sheet;
        this.cells = new Cells(workbook, sheet);
        this.pageSetup = new PageSetup(sheet);
    }

    public String getName() {
        return workbook.poi.getSheetName(index());
    }

    public void setName(String name) {
        workbook.poi.setSheetName(index(), name);
    }

    /** Hiding the active sheet makes the first other visible sheet active, as Excel requires. */
    public void setVisible(boolean visible) {
        int index = index();
        if (!visible && workbook.poi.getActiveSheetIndex() == index) {
            int other = workbook.getWorksheets().firstVisible(index);
            if (other != index) {
                workbook.getWorksheets().setActiveSheetIndex(other);
            }
        }
        if (!visible) {
            sheet.setSelected(false);
        }
        workbook.poi.setSheetHidden(index, !visible);
    }

    public Cells getCells() {
        return cells;
    }

    public PageSetup getPageSetup() {
        return pageSetup;
    }

    private int index() {
        return workbook.poi.getSheetIndex(sheet);
    }
}
