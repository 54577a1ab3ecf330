package com.ec.frmw.report.screens.util;

import com.ec.eccore.util.WebServerHelper;
import com.ec.frmw.report.screens.model.ejb.exception.StoreReportException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Handles the fetching of data from the URL and writes it into an output stream.
 */
public class HttpHelper {
    /** 
     * Fetches content over an http client. The username and password are set in the
     * constructor as they are used for every request.
     */
    private static final String LOGOUT_URL = "/com.ec.frmw.report/logout.jsp";
	/**
	 * These credentials are sent with every request this instance makes.
	 */
	String userName;
    String password;
    
    public HttpHelper( String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
    
	private static final Logger log = Logger.getLogger(HttpHelper.class);
    /**
     * 
     * @param urlStr The url to use to simulate a call to a servlet that will return some output
     * (raw data, html page etc..)
     * @param outStream The stream to write the response into.
     * @return the http status code of the request
     * @throws StoreReportException when the request or the write fails
     */
    public int doHttpGetToStream( final String urlStr, final OutputStream outStream ) throws StoreReportException {
        HttpClient client = new HttpClient();
        // AuthScope.ANY offers the credentials to whatever host and realm the url points at.
        client.getState().setCredentials( 
                AuthScope.ANY, 
                new UsernamePasswordCredentials( userName, password ) );
        GetMethod get = new GetMethod( urlStr );
        get.setDoAuthentication( true );
   
        // Invalidates the user login session after the request
        GetMethod logout = new GetMethod( WebServerHelper.getWebServerURL() + LOGOUT_URL );
        
        try {            
            int status = client.executeMethod( get );
            // The whole body is buffered in memory before it is written. It is written whatever
            // the status, so callers must check the returned code.
            outStream.write( get.getResponseBody() );

            // Logout runs only after the fetch and the write succeed; on an IOException it is
            // skipped.
            client.executeMethod( logout );
           
            return status;
                        
        } catch ( IOException e) {
            log.error( "Got an exception: " + e.getMessage(), e);
            throw new StoreReportException( e.getMessage());
        } finally {
            get.releaseConnection();
            logout.releaseConnection();
        }
    }
}
