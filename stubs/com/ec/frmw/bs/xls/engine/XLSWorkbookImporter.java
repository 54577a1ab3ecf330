// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): converts an uploaded template's mapping rows to the stored form.
package com.ec.frmw.bs.xls.engine;

import java.util.ArrayList;
import java.util.List;

import com.aspose.cells.Workbook;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.MappingBase;
import com.ec.frmw.bs.xls.common.WorkbookException;

/*
 * Author form and stored form differ only in the READ/TEMPORARY rows the mapping factory accepts
 * (disabled rows are left as they are). An author writes the source and its keys in one cell E as
 *     CLASS.ATTRIBUTE(key1, key2, ...)        e.g.  WELL_DAY.OIL_VOL(@WELLS, $daytime)
 * (for TEMPORARY the name before "(" may be empty). The stored form, which the engine reads, has
 * CLASS.ATTRIBUTE alone in E and one key per cell from F on. The importer splits cell E (keys are
 * trimmed; a key may not contain ",", "(" or ")"); the exporter joins them back with ", ". A row
 * already in the target form is left unchanged, so both directions can be repeated safely.
 */
public class XLSWorkbookImporter {

    private String summary = "";

    public void transform(Workbook workbook, IMappingFactory mappingFactory) throws WorkbookException {
        int converted = 0;
        int unchanged = 0;
        List<String> errors = new ArrayList<String>();
        for (XLSWorkbook.MappingRow row : XLSWorkbook.getMappingRows(workbook, mappingFactory)) {
            if (!(row.mapping() instanceof IMultiKeyMapping)) {
                continue;
            }
            String text = row.text(MappingBase.SOURCE_COLUMN);
            int open = text.indexOf('(');
            if (open < 0) {
                unchanged++;
                continue;
            }
            String where = " in cell " + row.mapping().getCellName(MappingBase.SOURCE_COLUMN);
            if (!text.endsWith(")") || text.indexOf('(', open + 1) >= 0 || text.indexOf(')') != text.length() - 1) {
                errors.add("Expected NAME(key, ...) but found '" + text + "'" + where + ".");
                continue;
            }
            if (row.text(MappingBase.FIRST_KEY_COLUMN).length() > 0) {
                errors.add("Keys both in '" + text + "'" + where + " and in cell " + row.mapping().getCellName(MappingBase.FIRST_KEY_COLUMN) + ".");
                continue;
            }
            String inner = text.substring(open + 1, text.length() - 1).trim();
            String[] keys = inner.length() == 0 ? new String[0] : inner.split(",", -1);
            boolean emptyKey = false;
            for (int k = 0; k < keys.length; k++) {
                keys[k] = keys[k].trim();
                emptyKey |= keys[k].length() == 0;
            }
            if (emptyKey) {
                errors.add("Empty key in '" + text + "'" + where + ".");
                continue;
            }
            String name = text.substring(0, open).trim();
            row.setValue(MappingBase.SOURCE_COLUMN, name.length() == 0 ? null : name);
            for (int k = 0; k < keys.length; k++) {
                row.setValue(MappingBase.FIRST_KEY_COLUMN + k, keys[k]);
            }
            converted++;
        }
        if (!errors.isEmpty()) {
            StringBuilder b = new StringBuilder("Invalid mapping rows:");
            for (String error : errors) {
                b.append(' ').append(error);
            }
            throw new WorkbookException(b.toString());
        }
        summary = converted + " mapping rows converted to internal format, " + unchanged + " already in internal format.";
    }

    public String getSummary() {
        return summary;
    }
}
