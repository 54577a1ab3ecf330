// Stand-in for the EC framework's checked exception of a failed view transformer.
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransformerException(String message) {
        super(message);
    }

    public TransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
