// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): a SET mapping row (the set's keys down from the target cell).
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

/** Column 3 holds the set name. */
public class SetMappingBase extends MappingBase {

    protected final String setName;

    protected SetMappingBase(Worksheet sheet, Row row) {
        super(sheet, row, false, false);
        setName = text(row, NAME_COLUMN);
    }

    @Override
    public String validate() {
        String error = super.validate();
        if (error == null && setName.length() == 0) {
            error = "Missing set name in cell " + getCellName(NAME_COLUMN) + ".";
        }
        return error;
    }

    public String getSetName() {
        return setName;
    }
}
