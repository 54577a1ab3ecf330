// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): named sets a mapping row can be expanded over.
package com.ec.frmw.bs.xls.common;

import java.util.List;

public interface ISetCache {

    /** The ordered element keys of the set. */
    List<String> getNamedSet(String setName) throws WorkbookException;

    /** "DATE" when the keys are ISO daytimes, else null or another EC data type. */
    String getDataTypeForNamedSet(String setName) throws WorkbookException;
}
