// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): one mapping row of an EC sheet.
package com.ec.frmw.bs.xls.common;

public interface IMapping {

    /** An error text naming the offending cell, or null when the row is valid. */
    String validate();

    /** 1-based row number on its mapping sheet. */
    int getRowNumber();

    /** Name of a cell of this mapping row, e.g. "EC!E5" for column 4. */
    String getCellName(int column);
}
