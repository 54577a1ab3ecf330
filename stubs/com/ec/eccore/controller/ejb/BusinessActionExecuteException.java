// Stand-in for the EC framework's checked exception of a failed business action execute.
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessActionExecuteException(String message) {
        super(message);
    }

    public BusinessActionExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
