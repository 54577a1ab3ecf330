// Stand-in for the EC framework's checked exception of a request value that fails validation.
package com.ec.eccore.util.security.validation;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
