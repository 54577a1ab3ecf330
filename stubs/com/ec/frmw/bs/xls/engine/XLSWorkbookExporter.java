// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): converts a stored template's mapping rows to the author form.
package com.ec.frmw.bs.xls.engine;

import java.util.ArrayList;
import java.util.List;

import com.aspose.cells.Cells;
import com.aspose.cells.Row;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.MappingBase;
import com.ec.frmw.bs.xls.common.WorkbookException;

/*
 * The reverse of XLSWorkbookImporter (see there): for each enabled READ/TEMPORARY row, the source
 * in E and the keys in F, G, ... become "CLASS.ATTRIBUTE(key1, key2, ...)" in E and the key cells
 * are cleared. Rows already in author form, rows with neither source nor keys, and rows with a key
 * containing ",", "(" or ")" (which could not be split again) are left unchanged.
 */
public class XLSWorkbookExporter {

    private String summary = "";

    public void transform(Workbook workbook, IMappingFactory mappingFactory) throws WorkbookException {
        int converted = 0;
        int unchanged = 0;
        List<String> kept = new ArrayList<String>();
        for (Worksheet sheet : XLSWorkbook.getMappingSheets(workbook)) {
            Cells cells = sheet.getCells();
            for (int r = 1; r <= cells.getMaxDataRow(); r++) {
                Row row = cells.checkRow(r);
                IMapping mapping = row == null ? null : mappingFactory.createMapping(sheet, row);
                if (!(mapping instanceof IMultiKeyMapping)) {
                    continue;
                }
                String source = XLSWorkbookImporter.text(row, MappingBase.SOURCE_COLUMN);
                List<String> keys = new ArrayList<String>();
                for (int c = MappingBase.FIRST_KEY_COLUMN; XLSWorkbookImporter.text(row, c).length() > 0; c++) {
                    keys.add(XLSWorkbookImporter.text(row, c));
                }
                boolean splittable = true;
                for (String key : keys) {
                    splittable &= key.indexOf(',') < 0 && key.indexOf('(') < 0 && key.indexOf(')') < 0;
                }
                if (source.indexOf('(') >= 0 || (source.length() == 0 && keys.isEmpty())) {
                    unchanged++;
                    continue;
                }
                if (!splittable) {
                    kept.add(mapping.getCellName(MappingBase.SOURCE_COLUMN));
                    continue;
                }
                StringBuilder b = new StringBuilder(source).append('(');
                for (int k = 0; k < keys.size(); k++) {
                    b.append(k > 0 ? ", " : "").append(keys.get(k));
                    cells.get(r, MappingBase.FIRST_KEY_COLUMN + k).setValue(null);
                }
                cells.get(r, MappingBase.SOURCE_COLUMN).setValue(b.append(')').toString());
                converted++;
            }
        }
        summary = converted + " mapping rows converted to external format, " + unchanged + " unchanged"
                + (kept.isEmpty() ? "." : ", " + kept.size() + " kept in internal format (a key holds ',', '(' or ')'): " + kept + ".");
    }

    public String getSummary() {
        return summary;
    }
}
