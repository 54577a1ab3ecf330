// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): a CONSTANT mapping row (a value from the row into the target cell).
package com.ec.frmw.bs.xls.common;

import java.text.ParseException;
import java.util.Date;

import com.aspose.cells.Cell;
import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

/**
 * Column 3 holds the value, column 6 its data type (empty means STRING). A value cell that
 * already holds a number or a date is taken as it is for NUMBER/INTEGER or DATE.
 */
public class ResolvedValueMapping extends MappingBase {

    private Object value;
    private String error;

    public ResolvedValueMapping(Worksheet sheet, Row row) {
        super(sheet, row, false, false);
        String dataType = text(row, DATA_TYPE_COLUMN).toUpperCase();
        if (dataType.length() == 0) {
            dataType = "STRING";
        }
        Cell cell = row.get(NAME_COLUMN);
        Object raw = cell == null ? null : cell.getValue();
        if (!DATA_TYPES.contains(dataType)) {
            error = "Invalid data type " + dataType + " in cell " + getCellName(DATA_TYPE_COLUMN) + " (valid data types are " + DATA_TYPES + ").";
        } else if (raw instanceof Date && "DATE".equals(dataType) || raw instanceof Double && !"STRING".equals(dataType) && !"DATE".equals(dataType)) {
            value = raw;
        } else {
            try {
                value = convert(text(row, NAME_COLUMN), dataType);
            } catch (ParseException e) {
                error = "Invalid " + dataType + " value '" + text(row, NAME_COLUMN) + "' in cell " + getCellName(NAME_COLUMN) + ".";
            }
        }
    }

    @Override
    public String validate() {
        String e = super.validate();
        return e != null ? e : error;
    }

    /** The value for the target cell. */
    public Object getResolvedValue() {
        return value;
    }
}
