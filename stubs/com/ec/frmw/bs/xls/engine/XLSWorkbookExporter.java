// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): converts a stored template's mapping rows to the author form.
package com.ec.frmw.bs.xls.engine;

import java.util.ArrayList;
import java.util.List;

import com.aspose.cells.Workbook;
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
        for (XLSWorkbook.MappingRow row : XLSWorkbook.getMappingRows(workbook, mappingFactory)) {
            if (!(row.mapping() instanceof IMultiKeyMapping)) {
                continue;
            }
            String source = row.text(MappingBase.SOURCE_COLUMN);
            List<String> keys = new ArrayList<String>();
            for (int c = MappingBase.FIRST_KEY_COLUMN; row.text(c).length() > 0; c++) {
                keys.add(row.text(c));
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
                kept.add(row.mapping().getCellName(MappingBase.SOURCE_COLUMN));
                continue;
            }
            StringBuilder b = new StringBuilder(source).append('(');
            for (int k = 0; k < keys.size(); k++) {
                b.append(k > 0 ? ", " : "").append(keys.get(k));
                row.setValue(MappingBase.FIRST_KEY_COLUMN + k, null);
            }
            row.setValue(MappingBase.SOURCE_COLUMN, b.append(')').toString());
            converted++;
        }
        summary = converted + " mapping rows converted to external format, " + unchanged + " unchanged"
                + (kept.isEmpty() ? "." : ", " + kept.size() + " kept in internal format (a key holds ',', '(' or ')'): " + kept + ".");
    }

    public String getSummary() {
        return summary;
    }
}
