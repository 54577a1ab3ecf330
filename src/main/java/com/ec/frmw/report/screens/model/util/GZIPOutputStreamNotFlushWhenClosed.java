package com.ec.frmw.report.screens.model.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip stream that may be closed more than once: the first close writes the gzip trailer and
 * closes the underlying stream, later calls to close and flush do nothing. PDDocument.save closes
 * the stream it is given, and try-with-resources closes it again.
 */
public class GZIPOutputStreamNotFlushWhenClosed extends GZIPOutputStream {

	/**
	 * Set by the first close. After that, flush and close return at once, so a second close writes
	 * no second trailer.
	 */
	private boolean closed;

	public GZIPOutputStreamNotFlushWhenClosed(OutputStream out) throws IOException {
		super(out);
	}

	@Override
	public void flush() throws IOException {
		if (!closed) {
			super.flush();
		}
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			super.close();
		}
	}
}
