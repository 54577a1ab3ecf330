// Stand-in for the EC framework's BLOB downloader: serves the value of BLOB_FUNCTION for the row of the class CLASS_NAME (its table) whose columns equal the request parameters named like them.
package com.ec.eccore.util.download;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

/**
 * Parameters: CLASS_NAME (the table), BLOB_FUNCTION (a call such as PKG.F(COLUMN, ...) on the
 * row's columns), HTTP_RESPONSE_FILENAME and HTTP_RESPONSE_FILENAME_EXTENSION; every other
 * parameter named like a column of the table selects the row.
 */
public class BlobDownloader implements IDownloadContent {

    private static final String ID = "[A-Za-z][A-Za-z0-9_$#]*";
    private static final Pattern FUNCTION = Pattern.compile(ID + "(\\." + ID + ")?\\s*\\(\\s*(" + ID + "(\\s*,\\s*" + ID + ")*)?\\s*\\)");

    private Map<String, String> parameters;
    private InputStream in;

    /** The parameters with each name's prefix up to its last '.' removed, e.g. SCREEN.TEMPLATE_CODE to TEMPLATE_CODE. */
    public static Map<String, String> removeParameterPrefixes(Map<String, String> parameterMap) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
            String name = entry.getKey();
            result.put(name.substring(name.lastIndexOf('.') + 1), entry.getValue());
        }
        return result;
    }

    @Override
    public void init(Map<String, String> parameterMap) throws DownloadContentException {
        parameters = new HashMap<String, String>(parameterMap);
        if (!TextResourceHelper.isValidSqlObjectName(parameters.get("CLASS_NAME"))) {
            throw new DownloadContentException("Invalid CLASS_NAME '" + parameters.get("CLASS_NAME") + "'.");
        }
        String function = parameters.get("BLOB_FUNCTION");
        if (function == null || !FUNCTION.matcher(function.trim()).matches()) {
            throw new DownloadContentException("Invalid BLOB_FUNCTION '" + function + "'.");
        }
    }

    @Override
    public InputStream getInputStream() throws DownloadContentException {
        String table = parameters.get("CLASS_NAME");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            List<String> keys = new ArrayList<String>();
            ps = conn.prepareStatement("select * from " + table + " where 1 = 0");
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            StringBuilder where = new StringBuilder();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                String column = md.getColumnName(c);
                for (Map.Entry<String, String> p : parameters.entrySet()) {
                    if (p.getKey().equalsIgnoreCase(column)) {
                        where.append(keys.isEmpty() ? " where " : " and ").append(column).append(" = ?");
                        keys.add(p.getValue());
                    }
                }
            }
            ps.close();
            if (keys.isEmpty()) {
                throw new DownloadContentException("No parameter names a column of " + table + ".");
            }
            ps = conn.prepareStatement("select " + parameters.get("BLOB_FUNCTION").trim() + " from " + table + where);
            for (int i = 0; i < keys.size(); i++) {
                ps.setString(i + 1, keys.get(i));
            }
            rs = ps.executeQuery();
            Blob blob = rs.next() ? rs.getBlob(1) : null;
            if (blob == null) {
                throw new DownloadContentException("No content found in " + table + " for " + keys + ".");
            }
            in = new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
            return in;
        } catch (SQLException | NamingException e) {
            throw new DownloadContentException("Unable to read the content of " + table + ". " + e.getMessage(), e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }

    @Override
    public void cleanup() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        in = null;
    }

    /** The content is read from the database on each request, so it is not cached. */
    @Override
    public String getCacheControl() throws DownloadContentException {
        return "no-cache";
    }

    /** The MIME_TYPE code of the file name extension (prosty_codes), else application/octet-stream. */
    @Override
    public String getContentType() throws DownloadContentException {
        String extension = parameters.get("HTTP_RESPONSE_FILENAME_EXTENSION");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("select alt_code from prosty_codes where code_type = 'MIME_TYPE' and code = upper(?)");
            ps.setString(1, extension);
            rs = ps.executeQuery();
            return rs.next() && rs.getString(1) != null ? rs.getString(1) : "application/octet-stream";
        } catch (SQLException | NamingException e) {
            throw new DownloadContentException("Unable to look up the content type of '" + extension + "'. " + e.getMessage(), e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }

    @Override
    public String getContentDisposition() throws DownloadContentException {
        return "attachment; filename=" + TextResourceHelper.removeCRLF(getFilename());
    }

    @Override
    public String getFilename() {
        String name = parameters.get("HTTP_RESPONSE_FILENAME");
        String extension = parameters.get("HTTP_RESPONSE_FILENAME_EXTENSION");
        return (name == null ? parameters.get("CLASS_NAME").toLowerCase() : name) + (extension == null ? "" : "." + extension);
    }
}
