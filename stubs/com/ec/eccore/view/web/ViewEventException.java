// Stand-in for the EC framework's checked exception of a view (model or transformer) that cannot be built.
package com.ec.eccore.view.web;

public class ViewEventException extends Exception {

    private static final long serialVersionUID = 1L;

    public ViewEventException(String message) {
        super(message);
    }

    public ViewEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
