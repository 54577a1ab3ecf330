// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): turns a mapping-sheet row into a mapping.
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;

public interface IMappingFactory {

    /** The mapping for the row, or null for a row to skip. */
    IMapping createMapping(Worksheet sheet, Row row);
}
