// Stand-in for the EC common module's generic DAO business action: saves the objects a screen created (event document /data/object[@status='create']) as rows of the table of the object's name.
package com.ec.eccommon.genericmodel.model.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

/**
 * Each {@code <object name="TABLE" status="create">} becomes one insert of its
 * {@code <property name="COLUMN" datavalue="..."/>} values; a DATE column takes an ISO
 * yyyy-MM-ddTHH:mm:ss value, an empty value is null. Objects of another status are left alone.
 */
public class GenericDaoBusinessAction extends AbstractBusinessAction {

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        int count = 0;
        for (Object node : userEvent.getDocument().selectNodes("/data/object[@status='create']")) {
            Element object = (Element) node;
            String table = object.attributeValue("name");
            try {
                insert(conn, table, object);
                count++;
            } catch (SQLException e) {
                log.error("Failed to create " + table + ".", e);
                throw new BusinessActionExecuteException("Failed to create " + table + ". " + e.getMessage(), e);
            }
        }
        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        response.setText(count + " object(s) created.");
        return response;
    }

    private void insert(Connection conn, String table, Element object) throws SQLException {
        if (!TextResourceHelper.isValidSqlObjectName(table)) {
            throw new SQLException("Invalid object name '" + table + "'.");
        }
        Map<String, Integer> types = new HashMap<String, Integer>();
        try (PreparedStatement ps = conn.prepareStatement("select * from " + table + " where 1 = 0"); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                types.put(md.getColumnName(c).toUpperCase(), md.getColumnType(c));
            }
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder markers = new StringBuilder();
        List<String> values = new ArrayList<String>();
        for (Object p : object.elements("property")) {
            Element property = (Element) p;
            String column = property.attributeValue("name");
            Integer type = column == null ? null : types.get(column.toUpperCase());
            if (type == null) {
                throw new SQLException("Unknown property '" + column + "' of " + table + ".");
            }
            boolean date = type == Types.DATE || type == Types.TIMESTAMP;
            columns.append(values.isEmpty() ? "" : ", ").append(column);
            markers.append(values.isEmpty() ? "" : ", ").append(date ? "to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')" : "?");
            String value = property.attributeValue("datavalue");
            values.add(value == null || value.isEmpty() ? null : value);
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " (" + columns + ") values (" + markers + ")")) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }
}
