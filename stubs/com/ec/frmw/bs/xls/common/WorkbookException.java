// Stand-in for the product's XLS engine (com.ec.frmw.bs.xls, not served): the checked failure of workbook processing.
package com.ec.frmw.bs.xls.common;

public class WorkbookException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkbookException(String message) {
        super(message);
    }

    public WorkbookException(String message, Throwable cause) {
        super(message, cause);
    }
}
