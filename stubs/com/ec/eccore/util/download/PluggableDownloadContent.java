// Stand-in for the EC framework's pluggable download content: creates the download content class named by the parameter RetrieveArgs.PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS and hands every call on to it.
package com.ec.eccore.util.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class PluggableDownloadContent implements IStreamingDownloadContent {

    public static final String CLASS_PARAMETER = "RetrieveArgs.PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS";

    private IDownloadContent delegate;

    @Override
    public void init(Map<String, String> parameterMap) throws DownloadContentException {
        String className = parameterMap == null ? null : parameterMap.get(CLASS_PARAMETER);
        if (className == null && parameterMap != null) {
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) { // the report job keeps the parameter name's case
                if (CLASS_PARAMETER.equalsIgnoreCase(entry.getKey())) {
                    className = entry.getValue();
                }
            }
        }
        if (className == null || className.trim().isEmpty()) {
            throw new DownloadContentException("Parameter " + CLASS_PARAMETER + " does not name a download content class.");
        }
        try {
            Object content = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            if (!(content instanceof IDownloadContent)) {
                throw new DownloadContentException(className + " is not a download content.");
            }
            delegate = (IDownloadContent) content;
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new DownloadContentException("Cannot create download content " + className + ". " + e.getMessage(), e);
        }
        delegate.init(parameterMap);
    }

    /** Streams the delegate: its writeContent, or a copy of its input stream when it does not stream itself. */
    @Override
    public void writeContent(OutputStream out) throws DownloadContentException {
        if (getDelegate() instanceof IStreamingDownloadContent) {
            ((IStreamingDownloadContent) delegate).writeContent(out);
            return;
        }
        try (InputStream in = delegate.getInputStream()) {
            if (in == null) {
                throw new DownloadContentException("Download content " + delegate.getClass().getName() + " gave no content.");
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new DownloadContentException("Cannot write download content. " + e.getMessage(), e);
        }
    }

    @Override
    public InputStream getInputStream() throws DownloadContentException {
        return getDelegate().getInputStream();
    }

    @Override
    public void cleanup() {
        if (delegate != null) {
            delegate.cleanup();
        }
    }

    @Override
    public String getCacheControl() throws DownloadContentException {
        return getDelegate().getCacheControl();
    }

    @Override
    public String getContentType() throws DownloadContentException {
        return getDelegate().getContentType();
    }

    @Override
    public String getContentDisposition() throws DownloadContentException {
        return getDelegate().getContentDisposition();
    }

    @Override
    public String getFilename() {
        return delegate == null ? null : delegate.getFilename();
    }

    private IDownloadContent getDelegate() throws DownloadContentException {
        if (delegate == null) {
            throw new DownloadContentException("Pluggable download content used before init.");
        }
        return delegate;
    }
}
