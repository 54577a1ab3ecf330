// Stand-in for the EC framework's unchecked exception of a session context that cannot tell the current user or system.
package com.ec.eccore.util.session;

public class ECSessionContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ECSessionContextException(String message) {
        super(message);
    }
}
