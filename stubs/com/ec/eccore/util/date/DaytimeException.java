// Stand-in for the EC framework's checked exception of a daytime that cannot be made (bad ISO text or unknown time scope).
package com.ec.eccore.util.date;

public class DaytimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DaytimeException(String message) {
        super(message);
    }

    public DaytimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
