// Stand-in for the EC message handling module's message attachment: a named content stream (read when the message is sent).
package com.ec.frmw.mhm.model.ejb.outbound;

import java.io.InputStream;

public class MessageAttachment {

    private final String name;
    private final InputStream content;

    public MessageAttachment(String name, InputStream content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    /** The content, or null when there is none. */
    public InputStream getContent() {
        return content;
    }
}
