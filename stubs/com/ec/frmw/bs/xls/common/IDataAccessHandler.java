// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): the data source the engine reads mapping values from.
package com.ec.frmw.bs.xls.common;

import java.util.List;

public interface IDataAccessHandler {

    /** An error text, or null when the source and key count of the mapping are usable. */
    String validate(IMapping mapping) throws WorkbookException;

    int getKeyCount(IMultiKeyMapping mapping);

    boolean isDateKey(IMultiKeyMapping mapping, int keyIndex);

    String getTimeScopeCode(IMultiKeyMapping mapping, int keyPos) throws WorkbookException;

    /** Looks up each mapping's value and hands it back through setTransferData. */
    void processReadMappings(List<IMapping> readMappings) throws WorkbookException;

    void processWriteMappings(List<IMapping> writeMappings) throws WorkbookException;
}
