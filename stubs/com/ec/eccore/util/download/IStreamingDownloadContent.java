// Stand-in for the EC framework's streaming download content contract: a download content that writes itself into the response stream.
package com.ec.eccore.util.download;

import java.io.OutputStream;

public interface IStreamingDownloadContent extends IDownloadContent {

    void writeContent(OutputStream out) throws DownloadContentException;
}
