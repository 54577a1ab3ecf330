package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;

import com.ec.eccore.util.sql.ConnectionFactory;

/** Runs events through the example host on a fresh in-memory database and temporary folders. */
public abstract class HostTest {

    protected File dir;

    @Before
    public void freshHost() throws Exception {
        // inside the project (the server's home folder), where the external system simulator reads its files
        dir = Files.createTempDirectory(new File("target").toPath(), "report-test").toFile();
        // A random name gives each test its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it
        // alive while no connection is open, so data stays between the connections of one test.
        System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH;BUILTIN_ALIAS_OVERRIDE=TRUE");
        System.setProperty("outbox.dir", new File(dir, "outbox").getPath());
        System.setProperty("spool.dir", new File(dir, "spool").getPath());
        ConnectionFactory.release();
    }

    @After
    public void releaseHost() {
        ConnectionFactory.release();
    }

    /** Runs the host with these arguments and returns what it printed. */
    protected String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, and the same charset is used for writing and reading, so the returned
        // text matches what was printed.
        Run.run(args, new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    protected void sql(String statements) throws Exception {
        Run.loadSql(statements);
    }

    protected void sqlFile(String file) throws Exception {
        sql(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
    }

    /** The rows of a query, each column as text. */
    protected List<List<String>> rows(String query, Object... params) throws Exception {
        List<List<String>> rows = new ArrayList<List<String>>();
        try (Connection conn = ConnectionFactory.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<String>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // An SQL NULL gives a null entry.
                        row.add(rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    protected String value(String query, Object... params) throws Exception {
        List<List<String>> rows = rows(query, params);
        // Null both for no rows and for a null first value; the two cannot be told apart.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }
}
