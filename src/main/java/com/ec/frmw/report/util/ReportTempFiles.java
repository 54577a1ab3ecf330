package com.ec.frmw.report.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportTempFiles
{

    private static final Logger log       = Logger.getLogger(ReportTempFiles.class);

    List<File>                  tempFiles = new ArrayList<File>();

    /**
     * Get a temporary file handler. The temp file is deleted when this object
     * is finalized, or marked for deletion on exit if that fails.
     * 
     * @return The temp file "handle"
     * 
     * @throws IOException If anything goes wrong
     */
    public File getTempFile()
        throws IOException
    {
        File tempFile = null;
        // The application server temp directory is used when that property is set, otherwise the
        // JVM default temp directory.
        String tmpDir = System.getProperty("jboss.server.temp.dir");
        if (tmpDir != null)
        {
            tempFile = File.createTempFile("ECREPORTS", ".file", new File(tmpDir));
        }
        else
        {
            tempFile = File.createTempFile("ECREPORTS", ".file");
        }

        // Every file handed out is remembered so finalize can delete it; callers must not delete
        // or reuse files on their own expectations of lifetime.
        tempFiles.add(tempFile);

        return tempFile;
    }

    @Override
    public void finalize()
        throws Throwable
    {
        if (tempFiles != null)
        {
            int n = tempFiles.size();
            // Nothing to clean up, so the parent finalize is skipped as well.
            if (n == 0)
            {
                return;
            }
            boolean isDebug = log.isDebugEnabled();
            if (isDebug)
            {
                log.info("Finalize ReportTempFiles");
            }

            for (int i = 0; i < n; i++)
            {
                File tempFile = tempFiles.get(i);
                if (isDebug)
                {
                    log.debug("Delete temp file " + tempFile);
                }
                // If immediate deletion fails, the file is removed at JVM exit instead.
                if (!tempFile.delete())
                {
                    tempFile.deleteOnExit();
                }
            }
        }
        super.finalize();
    }

}
