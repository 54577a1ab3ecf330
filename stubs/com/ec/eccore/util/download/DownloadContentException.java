// Stand-in for the EC framework's checked exception of a download content that cannot be produced.
package com.ec.eccore.util.download;

public class DownloadContentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadContentException(String message) {
        super(message);
    }

    public DownloadContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DownloadContentException(Throwable cause) {
        super(cause);
    }
}
