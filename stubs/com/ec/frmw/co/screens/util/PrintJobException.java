// Stand-in for the EC framework's checked exception of a print job that cannot be spooled.
package com.ec.frmw.co.screens.util;

public class PrintJobException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrintJobException(String message) {
        super(message);
    }

    public PrintJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
