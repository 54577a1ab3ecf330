// Stand-in for the Oracle JDBC driver's BLOB locator: holds the bytes read from H2 and writes them back into the locked row.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Written bytes reach the row only when the setBinaryStream stream closes, and bytes after them
 * are dropped, unlike the driver, which overwrites in place; setBytes, position, free and ranged
 * getBinaryStream throw SQLFeatureNotSupportedException, though the driver supports them.
 */
public class BLOB implements Blob {

    /** Stores the new value of the column that the locator points at. */
    public interface Writer {
        void write(byte[] value) throws SQLException;
    }

    private byte[] data;
    private final Writer writer;

    /** A locator on the given bytes; writer is null when the row was not selected for update. */
    public BLOB(byte[] data, Writer writer) {
        this.data = data == null ? new byte[0] : data;
        this.writer = writer;
    }

    public boolean isEmptyLob() {
        return data.length == 0;
    }

    public int getBufferSize() {
        // Fixed here, where the driver derives the buffer size from the LOB's chunk size.
        return 32 * 1024;
    }

    public OutputStream getBinaryOutputStream() throws SQLException {
        return setBinaryStream(1);
    }

    /** Positions start at 1, the start of the LOB. */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        if (pos < 1) {
            throw new SQLException("ORA-17068: Invalid argument(s) in call");
        }
        if (writer == null) {
            throw new SQLException("ORA-22920: row containing the LOB value is not locked");
        }
        final int keep = (int) Math.min(pos - 1, data.length);
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                byte[] value = Arrays.copyOf(data, keep + count);
                System.arraycopy(buf, 0, value, keep, count);
                try {
                    writer.write(value);
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
                data = value;
            }
        };
    }

    public void trim(long len) throws SQLException {
        truncate(len);
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (writer == null) {
            throw new SQLException("ORA-22920: row containing the LOB value is not locked");
        }
        data = Arrays.copyOf(data, (int) Math.min(len, data.length));
        writer.write(data);
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) {
        int from = (int) Math.min(pos - 1, data.length);
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.getBinaryStream(pos, length)");
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.position");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.position");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.setBytes");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.setBytes");
    }

    @Override
    public void free() throws SQLException {
        throw new SQLFeatureNotSupportedException("BLOB.free");
    }
}
