// Stand-in for Aspose Cells (commercial, not served): the sheets of a workbook, over Apache POI HSSF.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class WorksheetCollection {

    private final Workbook workbook;
    private final List<Worksheet> sheets = new ArrayList<Worksheet>();

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
        for (int i = 0; i < workbook.poi.getNumberOfSheets(); i++) {
            sheets.add(new Worksheet(workbook, workbook.poi.getSheetAt(i)));
        }
    }

    public int getCount() {
        return sheets.size();
    }

    public Worksheet get(int index) {
        return sheets.get(index);
    }

    /** The sheet of that name (case-insensitive, as in Excel), or null. */
    public Worksheet get(String name) {
        for (Worksheet sheet : sheets) {
            if (sheet.getName().equalsIgnoreCase(name)) {
                return sheet;
            }
        }
        return null;
    }

    public void removeAt(int index) {
        int active = workbook.poi.getActiveSheetIndex();
        workbook.poi.removeSheetAt(index);
        sheets.remove(index);
        if (sheets.isEmpty()) {
            return;
        }
        if (active > index) {
            active--;
        } else if (active == index) {
            active = firstVisible(-1);
        }
        setActiveSheetIndex(Math.max(0, Math.min(active, sheets.size() - 1)));
    }

    /** Removes the sheet of that name; does nothing when there is none. */
    public void removeAt(String name) {
        Worksheet sheet = get(name);
        if (sheet != null) {
            removeAt(sheets.indexOf(sheet));
        }
    }

    public void setActiveSheetIndex(int index) {
        workbook.poi.setActiveSheet(index);
        workbook.poi.setSelectedTab(index);
    }

    /** Index of the first visible sheet other than the one given, or 0. */
    int firstVisible(int except) {
        for (int i = 0; i < sheets.size(); i++) {
            if (i != except && !workbook.poi.isSheetHidden(i)) {
                return i;
            }
        }
        return 0;
    }
}
