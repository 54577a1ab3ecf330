// Stand-in for the EC framework's download content contract: the download servlet creates it by class name, calls init with the request parameters, then serves its stream and headers.
package com.ec.eccore.util.download;

import java.io.InputStream;
import java.util.Map;

public interface IDownloadContent {

    void init(Map<String, String> parameterMap) throws DownloadContentException;

    InputStream getInputStream() throws DownloadContentException;

    void cleanup();

    String getCacheControl() throws DownloadContentException;

    String getContentType() throws DownloadContentException;

    String getContentDisposition() throws DownloadContentException;

    /** The file name offered for the download; null when the content does not name one. */
    default String getFilename() {
        return null;
    }
}
