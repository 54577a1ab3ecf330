// Stand-in for the container's data source: hands out handles on the calling thread's one H2 (Oracle mode) connection.
package com.ec.eccore.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import com.ec.eccore.util.Settings;

/**
 * As a container-managed connection enlisted in the current transaction, every handle of a thread
 * shares one physical connection: closing a handle does not end the transaction; the host calls
 * {@link #commit()} or {@link #rollback()} at the end of each event. Result sets hand out
 * {@link BLOB} locators; a locator read from a row selected "for update" writes into that row.
 * A "{call f(?, ?)}" with registered OUT parameters is run as "call f(in...)" and the OUT values are
 * taken from the columns of its result, as the Oracle driver returns them. Result set metadata names
 * the column types as the Oracle driver does (DATE, VARCHAR2, NUMBER, ...).
 */
public final class ConnectionFactory {

    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();
    private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^\\s*select\\s.*\\sfor\\s+update\\b.*");
    private static final Pattern OUT_CALL = Pattern.compile("(?is)^\\s*\\{\\s*call\\s+([\\w.$#]+)\\s*\\((.*)\\)\\s*\\}\\s*$");
    private static final String ROWID = "ORA_ROWID$";
    private static String schemaChecked;

    private ConnectionFactory() {
    }

    public static Connection getConnection() throws SQLException, NamingException {
        Connection physical = CURRENT.get();
        if (physical == null || physical.isClosed()) {
            physical = open();
            CURRENT.set(physical);
        }
        return (Connection) proxy(Connection.class, new Handle(physical));
    }

    public static Connection getConnection(Principal principal) throws SQLException, NamingException {
        return getConnection();
    }

    /** Ends the thread's transaction with a commit (the host's part). */
    public static void commit() throws SQLException {
        Connection physical = CURRENT.get();
        if (physical != null) {
            physical.commit();
        }
    }

    /** Ends the thread's transaction with a rollback (the host's part). */
    public static void rollback() throws SQLException {
        Connection physical = CURRENT.get();
        if (physical != null) {
            physical.rollback();
        }
    }

    /** Rolls back what is open and closes the thread's physical connection. */
    public static void release() {
        Connection physical = CURRENT.get();
        CURRENT.remove();
        if (physical != null) {
            try {
                physical.rollback();
                physical.close();
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }

    public static void cleanUp(Connection conn) {
        cleanUp(conn, null, null);
    }

    public static void cleanUp(Statement stmt, ResultSet rs) {
        cleanUp(null, stmt, rs);
    }

    public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
        for (AutoCloseable c : new AutoCloseable[] {rs, stmt, conn}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // closed quietly, as the container does
            }
        }
    }

    private static synchronized Connection open() throws SQLException {
        String url = Settings.get("db.url");
        Connection conn = DriverManager.getConnection(url, "sa", "");
        conn.setAutoCommit(false);
        if (!url.equals(schemaChecked)) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_name = 'REPORT'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    for (String script : new String[] {"schema.sql", "functions.sql", "data.sql"}) {
                        if (ConnectionFactory.class.getResource("/db/" + script) != null) {
                            st.execute("RUNSCRIPT FROM 'classpath:/db/" + script + "'");
                        }
                    }
                    conn.commit();
                }
            }
            schemaChecked = url;
        }
        return conn;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        Class<?>[] types = type == ResultSet.class ? new Class<?>[] {OracleResultSet.class} : new Class<?>[] {type};
        return Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), types, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Adds the row id to the select list of a "for update" query, so that locators can write back. */
    static String withRowId(String sql) {
        int depth = 0;
        String lower = sql.toLowerCase();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && lower.startsWith("from", i) && i > 0
                    && Character.isWhitespace(sql.charAt(i - 1)) && Character.isWhitespace(sql.charAt(i + 4))) {
                return sql.substring(0, i) + ", _ROWID_ " + ROWID + " " + sql.substring(i);
            }
        }
        return sql;
    }

    /** A handle on the physical connection; close() only closes the handle. */
    private static final class Handle implements InvocationHandler {
        private final Connection physical;
        private boolean closed;

        Handle(Connection physical) {
            this.physical = physical;
        }

        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("close")) {
                closed = true;
                return null;
            }
            if (name.equals("isClosed")) {
                return closed || physical.isClosed();
            }
            if (closed && !name.equals("equals") && !name.equals("hashCode") && !name.equals("toString")) {
                throw new SQLException("Connection handle is closed");
            }
            if (name.equals("commit") || name.equals("rollback") || name.equals("setAutoCommit")) {
                // Here commit, rollback and every setAutoCommit call are silently ignored, whereas
                // a JDBC connection taking part in a distributed transaction throws SQLException
                // on commit, rollback and setAutoCommit(true).
                return null; // the transaction belongs to the container
            }
            if (name.equals("prepareCall")) {
                Matcher m = OUT_CALL.matcher((String) args[0]);
                if (m.matches()) {
                    return proxy(CallableStatement.class, new OutCall(physical, (String) args[0], m.group(1), m.group(2)));
                }
            }
            if ((name.equals("prepareStatement")) && args[0] instanceof String) {
                String sql = (String) args[0];
                boolean updatable = args.length >= 3 && Integer.valueOf(ResultSet.CONCUR_UPDATABLE).equals(args[2]);
                if (!updatable && FOR_UPDATE.matcher(sql).matches()) {
                    args[0] = withRowId(sql);
                }
                Statement st = (Statement) call(physical, method, args);
                return proxy(method.getReturnType(), new Statements(physical, st, FOR_UPDATE.matcher(sql).matches()));
            }
            if (name.equals("createStatement")) {
                return proxy(Statement.class, new Statements(physical, (Statement) call(physical, method, args), false));
            }
            return call(physical, method, args);
        }
    }

    /** Statements whose result sets hand out BLOB locators. */
    private static final class Statements implements InvocationHandler {
        private final Connection physical;
        private final Statement target;
        private final boolean locked;

        Statements(Connection physical, Statement target, boolean locked) {
            this.physical = physical;
            this.target = target;
            this.locked = locked;
        }

        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getConnection")) {
                return proxy(Connection.class, new Handle(physical));
            }
            boolean forUpdate = locked;
            if (method.getName().startsWith("execute") && args != null && args[0] instanceof String) {
                forUpdate = FOR_UPDATE.matcher((String) args[0]).matches();
                args[0] = forUpdate ? withRowId((String) args[0]) : args[0];
            }
            Object result = call(target, method, args);
            if (result instanceof ResultSet) {
                return proxy(ResultSet.class, new Rows(physical, (ResultSet) result, forUpdate));
            }
            return result;
        }
    }

    /** Result rows; getBlob gives a locator, and an updatable row keeps what its locator wrote. */
    private static final class Rows implements InvocationHandler {
        private final Connection physical;
        private final ResultSet target;
        private final boolean forUpdate;

        Rows(Connection physical, ResultSet target, boolean forUpdate) {
            this.physical = physical;
            this.target = target;
            this.forUpdate = forUpdate;
        }

        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(p)) {
                return p;
            }
            if (name.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(p)) {
                return true;
            }
            if (name.equals("getMetaData")) {
                final ResultSetMetaData md = target.getMetaData();
                return Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
                        (px, m, a) -> m.getName().equals("getColumnTypeName") ? oracleTypeName(md, (Integer) a[0]) : call(md, m, a));
            }
            if (name.equals("getBlob")) {
                final int column = args[0] instanceof String ? target.findColumn((String) args[0]) : (Integer) args[0];
                Blob blob = target.getBlob(column);
                if (blob == null) {
                    return null;
                }
                // This stub reads the whole value into memory when getBlob is called, whereas a
                // BLOB from the Oracle driver is a locator whose content is fetched only when it
                // is read.
                return new BLOB(blob.getBytes(1, (int) blob.length()), locator(column));
            }
            if (name.equals("getString")) {
                // A NUMBER as text in plain digits (10, not H2's 1E+1), as the Oracle driver gives it.
                Object value = args[0] instanceof String ? target.getObject((String) args[0]) : target.getObject((Integer) args[0]);
                if (value instanceof java.math.BigDecimal) {
                    return ((java.math.BigDecimal) value).toPlainString();
                }
            }
            return call(target, method, args);
        }

        private BLOB.Writer locator(final int column) throws SQLException {
            if (target.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
                return new BLOB.Writer() {
                    @Override
                    public void write(byte[] value) throws SQLException {
                        target.updateBytes(column, value);
                    }
                };
            }
            if (!forUpdate) {
                return null;
            }
            final String table = target.getMetaData().getTableName(column);
            final String columnName = target.getMetaData().getColumnName(column);
            final long rowId = target.getLong(ROWID);
            return new BLOB.Writer() {
                @Override
                public void write(byte[] value) throws SQLException {
                    try (PreparedStatement ps = physical.prepareStatement(
                            "update " + table + " set " + columnName + " = ? where _ROWID_ = ?")) {
                        ps.setBytes(1, value);
                        ps.setLong(2, rowId);
                        ps.executeUpdate();
                    }
                }
            };
        }
    }

    /** The Oracle driver's name of a column type, e.g. DATE for H2's TIMESTAMP (an Oracle-mode DATE, or the DATE a function stand-in returns). */
    static String oracleTypeName(ResultSetMetaData md, int column) throws SQLException {
        String type = md.getColumnTypeName(column);
        switch (type) {
        case "TIMESTAMP": return "DATE";
        case "CHARACTER VARYING": return "VARCHAR2";
        case "CHARACTER": return "CHAR";
        case "NUMERIC": case "DECFLOAT": case "INTEGER": case "BIGINT": case "SMALLINT": case "DOUBLE PRECISION": return "NUMBER";
        case "BINARY LARGE OBJECT": return "BLOB";
        case "CHARACTER LARGE OBJECT": return "CLOB";
        default: return type;
        }
    }

    /** A procedure call with OUT parameters, run as a call whose result columns are the OUT values. */
    private static final class OutCall implements InvocationHandler {
        private final Connection physical;
        private final String sql;
        private final String procedure;
        private final String[] arguments;
        private CallableStatement target;
        private PreparedStatement statement;
        private final Map<Integer, Object[]> inputs = new TreeMap<Integer, Object[]>();
        private final List<Integer> outs = new ArrayList<Integer>();
        private final Map<Integer, Object> values = new TreeMap<Integer, Object>();

        OutCall(Connection physical, String sql, String procedure, String arguments) {
            this.physical = physical;
            this.sql = sql;
            this.procedure = procedure;
            this.arguments = arguments.trim().isEmpty() ? new String[0] : arguments.split(",");
        }

        @Override
        public Object invoke(Object p, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("registerOutParameter") && args[0] instanceof Integer) {
                outs.add((Integer) args[0]);
                return null;
            }
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                inputs.put((Integer) args[0], new Object[] {method, args});
                return null;
            }
            if (name.equals("close") && target == null) {
                if (statement != null) {
                    statement.close();
                }
                return null;
            }
            if (outs.isEmpty()) {
                if (target == null) {
                    target = physical.prepareCall(sql);
                }
                for (Object[] input : inputs.values()) {
                    call(target, (Method) input[0], (Object[]) input[1]);
                }
                inputs.clear();
                return call(target, method, args);
            }
            if (name.startsWith("execute")) {
                ResultSet rs = run();
                return name.equals("executeQuery") ? rs : name.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
            }
            if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
                Object value = values.get(args[0]);
                if (name.equals("getString")) {
                    return value == null ? null : value.toString();
                }
                if (name.equals("getObject")) {
                    return value;
                }
                return value == null ? 0 : method.getReturnType() == long.class ? ((Number) value).longValue() : ((Number) value).intValue();
            }
            // Any other call on a statement with OUT parameters throws SQLException in this stub,
            // including wasNull and getting a value by parameter name, although a JDBC
            // CallableStatement supports both.
            throw new SQLException("Not supported on a call with OUT parameters: " + name);
        }

        private ResultSet run() throws Throwable {
            StringBuilder call = new StringBuilder("call ").append(procedure).append('(');
            List<Object[]> bound = new ArrayList<Object[]>();
            int marker = 0;
            String sep = "";
            for (String argument : arguments) {
                boolean placeholder = argument.trim().equals("?");
                if (placeholder) {
                    marker++;
                    if (outs.contains(marker)) {
                        continue;
                    }
                    bound.add(inputs.get(marker));
                }
                call.append(sep).append(argument.trim());
                sep = ", ";
            }
            call.append(')');
            statement = physical.prepareStatement(call.toString());
            int index = 1;
            for (Object[] input : bound) {
                Object[] args = ((Object[]) input[1]).clone();
                args[0] = index++;
                call(statement, (Method) input[0], args);
            }
            ResultSet rs = statement.executeQuery();
            rs.next();
            for (int i = 0; i < outs.size(); i++) {
                values.put(outs.get(i), rs.getObject(i + 1));
            }
            return rs;
        }
    }
}
