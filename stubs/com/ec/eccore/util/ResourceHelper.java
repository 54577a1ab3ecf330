// Stand-in for the EC framework's resource helper: maps a web path (/module/...) to the deployed file under the web server's folder (setting webserver.url, a file: URL).
package com.ec.eccore.util;

import java.io.File;

public final class ResourceHelper {

    private static final ResourceHelper INSTANCE = new ResourceHelper();

    private ResourceHelper() {
    }

    public static ResourceHelper getInstance() {
        return INSTANCE;
    }

    /** The file that the web server serves at this path (it may not exist); null when the web server is not a file: folder. */
    public File getResourceAsFile(String url) {
        String base = WebServerHelper.getWebServerURL();
        if (url == null || !base.startsWith("file:")) {
            return null;
        }
        return new File(base.substring("file:".length()) + (url.startsWith("/") ? url : "/" + url));
    }
}
