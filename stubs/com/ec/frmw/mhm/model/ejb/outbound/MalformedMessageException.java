// Stand-in for the EC message handling module's checked exception of a message that cannot be sent as it stands (e.g. no recipients).
package com.ec.frmw.mhm.model.ejb.outbound;

public class MalformedMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedMessageException(String message) {
        super(message);
    }
}
