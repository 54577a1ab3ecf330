// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): a PARAMETER mapping row (parameter value into the target cell).
package com.ec.frmw.bs.xls.common;

import java.text.ParseException;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

/** Column 3 holds the parameter name, column 6 its data type (empty means STRING). */
public class ParameterMappingBase extends MappingBase {

    protected String parameterName;
    protected String parameterDataType;

    protected ParameterMappingBase(Worksheet sheet, Row row, boolean readMapping, boolean writeMapping) {
        super(sheet, row, readMapping, writeMapping);
        parameterName = text(row, NAME_COLUMN);
        parameterDataType = text(row, DATA_TYPE_COLUMN).toUpperCase();
        if (parameterDataType.length() == 0) {
            parameterDataType = "STRING";
        }
    }

    @Override
    public String validate() {
        String error = super.validate();
        if (error != null) {
            return error;
        }
        if (parameterName.length() == 0) {
            return "Missing parameter name in cell " + getCellName(NAME_COLUMN) + ".";
        }
        if (!DATA_TYPES.contains(parameterDataType)) {
            return "Invalid data type " + parameterDataType + " in cell " + getCellName(DATA_TYPE_COLUMN) + " (valid data types are " + DATA_TYPES + ").";
        }
        return null;
    }

    public String getParameterName() {
        return parameterName;
    }

    /** The parameter's value as a cell value of the parameter's data type. */
    public Object toCellValue(String value) throws ParseException {
        return convert(value, parameterDataType);
    }

    @Override
    public String toString() {
        return "ParameterMapping[" + getCellName(0) + ", name=" + parameterName + ", dataType=" + parameterDataType + ", target=" + target + "]";
    }
}
