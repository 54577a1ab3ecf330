/*
 * Checks the generated-reports search condition built from runable report parameters, the content
 * type chosen for a download format, and HttpHelper's GET with basic credentials against a local
 * HttpServer. The search and format tests run their classes through the host on the downloads.sql
 * rows. The HTTP test records every request the server receives and asserts their order. After
 * each test, webserver.url is cleared and any server still running is stopped.
 */
package com.ec.frmw.report.screens.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;
import com.sun.net.httpserver.HttpServer;

import host.HostTest;

/** The screens' search condition and format helper, and the HTTP helper. */
public class ScreenUtilTest extends HostTest {

    private static final String SEARCH = GeneratedReportsSearch.class.getName();
    /**
     * Each argument PARAM + name=value adds a search condition on that report parameter.
     */
    private static final String PARAM = "RetrieveArgs.runable_report_params.";

    /**
     * Kept in a field so that stop can end it after a failing test; set to null once stopped by
     * hand so it is not stopped twice.
     */
    private HttpServer server;

    @After
    public void stop() {
        System.clearProperty("webserver.url");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void searchByReportParameters() throws Exception {
        sqlFile("example/downloads.sql");
        // AREA=NORTH matches report 101 only.
        assertEquals("101", reportNos(run(SEARCH, "--search", "tv_report_generated", PARAM + "AREA=NORTH")));
        // a blank parameter adds no condition; the value is a like pattern
        assertEquals("101,102", reportNos(run(SEARCH, "--search", "tv_report_generated", PARAM + "AREA=%TH", PARAM + "REPORT_DATE= ")));
        // All conditions must hold: the date pattern narrows the %TH match from 101,102 to 101.
        assertEquals("101", reportNos(run(SEARCH, "--search", "tv_report_generated", PARAM + "AREA=%TH", PARAM + "REPORT_DATE=2026-11%")));
        // quotes are doubled and stay inside the literal
        assertEquals("", reportNos(run(SEARCH, "--search", "tv_report_generated", PARAM + "AREA=x' or 'a'='a")));
    }

    /**
     * Each printed search row starts with its report number before " | "; the numbers are joined
     * with commas, e.g. lines "101 | ..." and "102 | ..." give "101,102", and no rows give "".
     */
    private static String reportNos(String printed) {
        List<String> nos = new ArrayList<String>();
        for (String line : printed.split("\n")) {
            // Blank lines, such as the one after the final newline, are skipped.
            if (!line.isEmpty()) {
                nos.add(line.substring(0, line.indexOf(" | ")));
            }
        }
        return String.join(",", nos);
    }

    @Test
    public void contentTypeOfFormat() throws Exception {
        sqlFile("example/downloads.sql");
        String download = "com.ec.frmw.report.screens.model.web.DownloadGeneratedReport";
        String out = dir + "/out";
        assertTrue(run(download, "FORMAT=pdf", "REPORT_NO=102", "--out", out).contains("content type: application/pdf\n"));
        // An unknown format such as abc falls back to application/octet-stream, while pdf maps to
        // application/pdf.
        assertTrue(run(download, "FORMAT=abc", "REPORT_NO=102", "--out", out).contains("content type: application/octet-stream\n"));
    }

    @Test
    public void httpGetWithCredentialsThenLogout() throws Exception {
        List<String> requests = new ArrayList<String>();
        // Port 0 lets the system pick a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records URI, Authorization and Cookie of each request; a request with neither gets a 401
        // Basic challenge with no body (length -1), any other gets 200 with a session cookie and
        // the body.
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            requests.add(exchange.getRequestURI() + " " + auth + " " + cookie);
            byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
            if (auth == null && cookie == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ec\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends every exchange, the bodiless 401 included.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before HttpHelper runs; the logout, the third recorded request, is expected on this
        // server.
        System.setProperty("webserver.url", base + "/");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // doHttpGetToStream returns the final status code and writes the body to out.
        assertEquals(200, new HttpHelper("ann", "secret").doHttpGetToStream(base + "/report?no=1", out));
        assertEquals("report body", out.toString("UTF-8"));
        // challenged, then the basic credentials; the logout ends the session the request opened
        String basic = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
        // First no credentials, then Basic with the Base64 of ann:secret; neither request carries
        // a cookie.
        assertEquals("[/report?no=1 null null, /report?no=1 " + basic + " null]", requests.subList(0, 2).toString());
        // The logout sends no Authorization but returns the JSESSIONID cookie set by the 200
        // response.
        assertTrue(requests.get(2), requests.get(2).matches("/com.ec.frmw.report/logout.jsp null .*JSESSIONID=s1.*"));

        // With the server stopped, the next GET has nothing to connect to.
        server.stop(0);
        server = null;
        try {
            // The connection failure surfaces as StoreReportException.
            new HttpHelper("ann", "secret").doHttpGetToStream(base + "/report", new ByteArrayOutputStream());
            fail();
        } catch (StoreReportException e) {
            // connection refused
        }
    }
}
