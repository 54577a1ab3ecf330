// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): a READ/TEMPORARY mapping row (a value found by key values).
package com.ec.frmw.bs.xls.common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

/**
 * Column 4 holds the source CLASS.ATTRIBUTE (read only for ISourceMapping rows), columns 5, 6, ...
 * up to the first empty cell the key specifications, in class-key order. The engine resolves the
 * specifications into key values on copies of the mapping, one per target cell.
 */
public class MultiKeyMappingBase extends MappingBase implements IMultiKeyMapping, Cloneable {

    private final String sourceName;
    private List<String> keyValues = new ArrayList<String>();
    private int rowOffset;
    private int columnOffset;
    private Object transferValue;
    private String transferMessage;

    protected MultiKeyMappingBase(Worksheet sheet, Row row, boolean readMapping, boolean writeMapping) {
        super(sheet, row, readMapping, writeMapping);
        String source = text(row, SOURCE_COLUMN);
        sourceName = this instanceof ISourceMapping && source.length() > 0 ? source : null;
        for (int c = FIRST_KEY_COLUMN; text(row, c).length() > 0; c++) {
            keyValues.add(text(row, c));
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    public List<String> getKeyValues() {
        return keyValues;
    }

    @Override
    public String validate() {
        String error = super.validate();
        if (error == null && this instanceof ISourceMapping) {
            int dot = sourceName == null ? -1 : sourceName.indexOf('.');
            if (dot <= 0 || dot == sourceName.length() - 1) {
                error = "Invalid source '" + (sourceName == null ? "" : sourceName) + "' in cell " + getCellName(SOURCE_COLUMN) + " (expected CLASS.ATTRIBUTE).";
            }
        }
        return error;
    }

    /**
     * Takes the value found for the keys: it is converted to a cell value of the EC data type
     * (see MappingBase.convert); message is null or a note such as "Record not found." (the
     * status is not used).
     */
    public void setTransferData(String value, String dataType, int status, String message) throws ParseException {
        this.transferValue = convert(value, dataType);
        this.transferMessage = message;
    }

    public Object getTransferValue() {
        return transferValue;
    }

    /** null, or a note such as "Record not found.". */
    public String getTransferMessage() {
        return transferMessage;
    }

    /** Rows below the target cell that this copy writes to. */
    public int getRowOffset() {
        return rowOffset;
    }

    /** Columns right of the target cell that this copy writes to. */
    public int getColumnOffset() {
        return columnOffset;
    }

    /** A copy of this mapping (same class) for the cell offset by (rows, columns), with these key values. */
    public MultiKeyMappingBase copy(int rows, int columns, List<String> keys) {
        try {
            MultiKeyMappingBase copy = (MultiKeyMappingBase) super.clone();
            copy.rowOffset = rows;
            copy.columnOffset = columns;
            copy.keyValues = new ArrayList<String>(keys);
            copy.transferValue = null;
            copy.transferMessage = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getCellName(0) + ", source=" + sourceName + ", keys=" + keyValues
                + ", target=" + target + (rowOffset != 0 || columnOffset != 0 ? " +" + rowOffset + "/+" + columnOffset : "") + "]";
    }
}
