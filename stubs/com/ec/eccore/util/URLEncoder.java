// Stand-in for the EC framework's URL encoder: form-encodes a query value in UTF-8.
package com.ec.eccore.util;

import java.io.UnsupportedEncodingException;

public final class URLEncoder {

    private URLEncoder() {
    }

    public static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
