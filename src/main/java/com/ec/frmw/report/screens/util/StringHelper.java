/*
 * Formats a SQL statement and its parameters as one log message: every overload builds on a
 * shorter one, then appends each further value, and each element of any non-null array, on its own
 * line.
 */
package com.ec.frmw.report.screens.util;

public class StringHelper {

    public static String sqlPrint( String sql, String p1 ) {
        // For sql "select 1" and p1 "a" the result is the header ending in select 1, a newline,
        // the parameters line, a newline, then a and a newline. A null parameter is appended as
        // the text null.
        String retVal = "Attempt to run the following sql: " + sql + "\nwith the following parameters:\n";
        retVal += p1 + "\n";
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String p2 ) {
        String retVal = sqlPrint( sql, p1 );
        retVal += p2 + "\n";
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String p2, String p3 ) {
        String retVal = sqlPrint( sql, p1, p2 );
        retVal += p3 + "\n";
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String p2, String p3, String p4 ) {
        String retVal = sqlPrint( sql, p1, p2, p3 );
        retVal += p4 + "\n";
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String[] x ) {
        String retVal = sqlPrint( sql, p1 );
        // A null array adds nothing, so callers may pass null when there are no extra values.
        if ( x != null ) {
            for ( int i = 0; i < x.length; i++ ) {
                retVal += x[i] + "\n";
            }
        }
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String[] x, String[] y ) {
        String retVal = sqlPrint( sql, p1, x );
        // The y elements follow all of x, keeping the order the arrays were given in.
        if ( y != null ) {
            for ( int i = 0; i < y.length; i++ ) {
                retVal += y[i] + "\n";
            }
        }
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String p2, String[] x ) {
        String retVal = sqlPrint( sql, p1, p2 );
        if ( x != null ) {
            for ( int i = 0; i < x.length; i++ ) {
                retVal += x[i] + "\n";
            }
        }
        return retVal;
    }

    public static String sqlPrint( String sql, String p1, String p2, String[] x, String[] y ) {
        String retVal = sqlPrint( sql, p1, p2, x );
        if ( y != null ) {
            for ( int i = 0; i < y.length; i++ ) {
                retVal += y[i] + "\n";
            }
        }
        return retVal;
    }

}
