// Stand-in for the EC framework's web server helper: the base URL of the EC web server, from the setting webserver.url.
package com.ec.eccore.util;

public final class WebServerHelper {

    private WebServerHelper() {
    }

    /** The setting webserver.url without a trailing slash, so that callers can append "/module/...". */
    public static String getWebServerURL() {
        String url = Settings.get("webserver.url");
        if (url == null) {
            throw new IllegalStateException("Setting webserver.url is not set.");
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
