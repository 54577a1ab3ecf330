/*
 * Builds extra WHERE clauses for a generated-reports search from request properties: every
 * property whose key starts with the report-parameter prefix and has a non-blank value adds an
 * EXISTS condition. That condition needs a report_param row of the same report with that name and
 * a LIKE match on the value. Clauses are joined with and and returned as text for a query over
 * TV_REPORT_GENERATED; with no such properties the result is empty.
 */
package com.ec.frmw.report.screens.util;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class GeneratedReportsSearch
{
    private final Logger log = Logger.getLogger( getClass() );

    final static String REPORT_PARAM_PREFIX = "RetrieveArgs.runable_report_params.";

    public String addSQL(ViewEvent viewevent)
    {
        StringBuffer sql = new StringBuffer();
        Map parameterMap = (Map) viewevent.getDataValueObjects().get("REQUEST_PROPERTIES");
        log.debug("parameterMap: " + parameterMap );
        Iterator parameterIt = parameterMap.keySet().iterator();
        while (parameterIt.hasNext())
        {
            String key = (String) parameterIt.next();
            if ( key.startsWith( REPORT_PARAM_PREFIX ) )
            {
                String parameterValue = (String) parameterMap.get( key );
                if ( parameterValue != null )
                {
                    parameterValue = parameterValue.trim();
                    if ( parameterValue.length() > 0 )
                    {
                        // get the report parameter name and append some search SQL...
                        String parameterName = key.substring( REPORT_PARAM_PREFIX.length() );
                        // Single quotes are doubled so name and value stay inside the SQL string
                        // literals; the value also has < and > replaced by their entity text
                        // before comparing.
                        parameterName = parameterName.replaceAll( "'", "''" );
                        parameterValue = parameterValue.replaceAll( "'", "''" );
                        parameterValue = parameterValue.replaceAll( "<", "&lt;" );
                        parameterValue = parameterValue.replaceAll( ">", "&gt;" );
                        sql.append( "   and exists ( \n" );
                        sql.append( "       select 1 from report_param p \n" );
                        sql.append( "       WHERE TV_REPORT_GENERATED.REPORT_NO = p.report_no \n" );
                        sql.append( "       and p.parameter_name = '" + parameterName + "' \n" );
                        sql.append( "       and p.parameter_value like '" + parameterValue + "' \n" );
                        sql.append( "       and rownum = 1 ) \n" );
                    }
                }
            }
        }
        log.debug("Sql: " + sql);
        return sql.toString();
    }
}
