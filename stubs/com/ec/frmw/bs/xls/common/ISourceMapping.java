// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): marks a mapping read from a database source.
package com.ec.frmw.bs.xls.common;

public interface ISourceMapping extends IMapping {

    String getSourceName();
}
