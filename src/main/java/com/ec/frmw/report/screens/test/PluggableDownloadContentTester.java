/*
 * Test download source that streams a PDF bundled on the classpath: writeContent opens the
 * resource through getInputStream and copies it whole into the caller's stream, closing the input
 * afterwards. init and cleanup do nothing, and the three header getters return null, so this
 * source supplies no cache control, disposition or content type.
 */
package com.ec.frmw.report.screens.test;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class PluggableDownloadContentTester implements IStreamingDownloadContent
{
    public void writeContent(OutputStream os) throws DownloadContentException
    {
        try (InputStream is = getInputStream())
        {
            IOUtils.copy(is, os);
        }
        catch (IOException e)
        {
            // Any read or write IOException is rethrown as DownloadContentException with its
            // message appended.
            throw new DownloadContentException("Error occured while writing to download stream. " + e.getMessage(), e);
        }
    }

    public void init(Map parameterMap) throws DownloadContentException
    {
    }

    public InputStream getInputStream() throws DownloadContentException
    {
        return this.getClass().getResourceAsStream("/com/ec/frmw/report/screens/test.pdf");
    }

    public void cleanup()
    {
    }

    public String getCacheControl() throws DownloadContentException
    {
        return null;
    }

    public String getContentDisposition() throws DownloadContentException
    {
        return null;
    }

    public String getContentType() throws DownloadContentException
    {
        return null;
    }
}
