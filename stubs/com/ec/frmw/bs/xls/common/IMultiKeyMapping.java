// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): a mapping whose value is found by a list of key values.
package com.ec.frmw.bs.xls.common;

import java.util.List;

public interface IMultiKeyMapping extends IMapping {

    /** "CLASS.ATTRIBUTE" for a database-sourced mapping, else null. */
    String getSourceName();

    /** The key values in class-key order (as written in the row until the engine resolves them). */
    List<String> getKeyValues();
}
