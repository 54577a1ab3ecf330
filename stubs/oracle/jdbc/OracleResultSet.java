// Stand-in for the Oracle JDBC driver's result set type: the stand-in connections unwrap their result sets to it.
package oracle.jdbc;

import java.sql.ResultSet;

/**
 * Adds none of the Oracle driver's methods, such as getBLOB.
 */
public interface OracleResultSet extends ResultSet {
}
