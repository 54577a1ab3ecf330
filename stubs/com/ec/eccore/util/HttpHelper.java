// Stand-in for the EC framework's HTTP helper: fetches a URL of the web server (http: or file:) into a file and keeps the response headers.
package com.ec.eccore.util;

import com.ec.eccore.controller.event.ViewEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class HttpHelper {

    private URLConnection lastConnection;

    /** A helper for the requests of this view event (the stand-in's requests carry no session cookies). */
    public HttpHelper(ViewEvent viewEvent) {
    }

    /** Writes the body of a GET on the URL into the file; returns "OK", else the status or error text. */
    public String httpGetToFile(String url, String filePath) {
        try {
            lastConnection = new URL(url).openConnection();
            if (lastConnection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) lastConnection;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return http.getResponseCode() + " " + http.getResponseMessage();
                }
            }
            try (InputStream in = lastConnection.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
                IOUtils.copy(in, out);
            }
            return "OK";
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** A header of the last response, or null. */
    public String getResponseHeader(String name) {
        return lastConnection == null ? null : lastConnection.getHeaderField(name);
    }
}
