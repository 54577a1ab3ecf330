// Stand-in for the EC framework's checked exception of a web model that cannot be initialised.
package com.ec.eccore.model;

public class WebModelInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebModelInitException(String message) {
        super(message);
    }
}
