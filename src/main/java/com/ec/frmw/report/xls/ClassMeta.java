/*
 * Holds the structure of one class mapped from an Excel template (its view name, date columns, key
 * attributes and other attributes) and generates Oracle-style SQL from it. Callers register
 * attributes and keys before building statements, and setKey also registers each key as an
 * attribute. buildSelectStatement gets its placeholder values from getSelectStatementParameters.
 * The UPDATE and INSERT builders each pair with a parameter-name method that lists attribute names
 * in the same order as the statement's placeholders. Names taken from the template are checked
 * with TextResourceHelper.isValidSqlObjectName before they are written into SQL.
 */
package com.ec.frmw.report.xls;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class that describes all static class structure being used in an excel
 * workbook.
 */
public class ClassMeta
{
    private String                                   className;
    private String                                   classType;
    private String                                   viewName;
    private String                                   timeScopeCode;
    /**
     * Date column names used for the time condition. One entry means a single date column, two or
     * more mean a from/to pair of which only the first two are used, and null means no date
     * condition.
     */
    private List<String>                             dateHandling;

    protected final Logger                           log               = Logger
                                                                           .getLogger(getClass());

    /**
     * All attributes by name, including the keys once setKey has run; its key set drives the
     * SELECT column list in HashMap iteration order.
     */
    private Map<String, ClassAttributeMeta>          attributesByName  = new HashMap<String, ClassAttributeMeta>();
    /**
     * Function calls keyed by column name; registering the same column a second time replaces the
     * earlier call.
     */
    private Map<String, String>                      functionCallByName = new HashMap<String, String>();
    /**
     * Key attributes in the order that sets the placeholder order of every generated WHERE clause
     * and of the INSERT key columns, and the index into the mapping's key values.
     */
    private List<ClassAttributeMeta>                 keyAttributes     = new ArrayList<ClassAttributeMeta>();

    public ClassMeta(
        String className,
        String classType,
        String viewName,
        String timeScopeCode,
        List<String> dateHandling)
    {
        this.className = className;
        this.classType = classType;
        this.viewName = viewName;
        this.timeScopeCode = timeScopeCode;
        this.dateHandling = dateHandling;
    }

    public String getClassName()
    {
        return className;
    }

    public String getClassType()
    {
        return classType;
    }

    public String getViewName()
    {
        return viewName;
    }

    public String getTimeScopeCode()
    {
        return timeScopeCode;
    }

    public List<String> getDateHandling()
    {
        return dateHandling;
    }

    public void registerAttribute(ClassAttributeMeta attribute)
    {
        // Registering the same name twice keeps only the later attribute.
        attributesByName.put(attribute.getAttributeName(), attribute);
    }
    
    public void registerFunctionCall(String functionCall, String columnName)
    {
        functionCallByName.put(columnName, functionCall);
    }

    public void setKey(List<ClassAttributeMeta> keys)
    {
        // Keeps the given list itself and adds each key to attributesByName, so keys also appear
        // as SELECT columns and resolve through getNamedAttribute.
        keyAttributes = keys;
        Iterator<ClassAttributeMeta> it = keyAttributes.iterator();
        while (it.hasNext())
        {
            registerAttribute(it.next());
        }
    }

    public ClassAttributeMeta getNamedAttribute(String attributeName)
    {
        // Returns null for an unknown name; callers that use the result directly require the name
        // to be registered.
        return attributesByName.containsKey(attributeName) ? attributesByName
            .get(attributeName) : null;
    }

    public List<ClassAttributeMeta> getClassKeys()
    {
        return keyAttributes;
    }

    private boolean isSubDaily()
    {
        return attributesByName.containsKey("SUMMER_TIME");
    }

    /**
     * Return the given SQL object name after checking that it is valid.
     */
    private static String sqlName(String name)
    {
        // Throws an unchecked IllegalArgumentException, unlike buildSelectStatement, which raises
        // WorkbookException for invalid names.
        if (!TextResourceHelper.isValidSqlObjectName(name))
        {
            throw new IllegalArgumentException("Name '" + name
                + "' from excel template, is not valid.");
        }
        return name;
    }

    /**
     * Return instance of all keys that matches its data type.
     * 
     * @param dataType
     * @return
     */
    public List<ClassAttributeMeta> getClassKeysWithDataType(String dataType)
    {
        List<ClassAttributeMeta> keys = new ArrayList<ClassAttributeMeta>();
        Iterator<ClassAttributeMeta> keyIter = keyAttributes.iterator();
        while (keyIter.hasNext())
        {
            ClassAttributeMeta keyAttr = keyIter.next();
            // Calls equals on the argument, so a null dataType throws, while keys whose own type
            // is null are simply skipped.
            if (dataType.equals(keyAttr.getDataType()))
            {
                keys.add(keyAttr);
            }
        }
        return keys;
    }

    /**
     * Build the SQL syntax of the given column.
     * 
     * @param dataType SQL data type of the given column
     * @param attrName
     * @return
     */
    private static String getColumnSqlSyntax(
        String dataType,
        String attrName)
    {

        String sqlSyntax = attrName;

        // DATE and INTEGER columns are converted to text and aliased back to their own name. For
        // example, a DATE column D becomes to_char(D, 'yyyy-mm-dd"T"hh24:mi:ss') as D, while other
        // types are selected unchanged.
        if ("DATE".equals(dataType))
        {
            sqlSyntax = "to_char(" + attrName + ", '"
                + "yyyy-mm-dd\"T\"hh24:mi:ss" + "') as " + attrName;
        }
        else if ("INTEGER".equals(dataType))
        {
            sqlSyntax = "to_char(" + attrName + ") as " + attrName;
        }
        else
        {
            sqlSyntax = attrName;
        }
        return sqlSyntax;
    }

    /**
     * Return all values of WHERE clause.
     * 
     * @param mapping
     * @return
     */
    public List<String> getSelectStatementParameters(IMultiKeyMapping mapping)
    {

        List<String> params = new ArrayList<String>();

        String dateKey = null;
        String summerTimeFlag = null;

        // Walks the keys in key order and uses index i into mapping.getKeyValues(), so the mapping
        // must supply one value per key in the same order. Non-date values are added in the order
        // their ? appear in buildSelectStatement's key clause.
        for (int i = 0; i < keyAttributes.size(); i++)
        {
            ClassAttributeMeta keyAttr = keyAttributes.get(i);
            if (!"DATE".equals(keyAttr.getDataType()))
            {
                // A SUMMER_TIME key takes its value from the flag carried by an earlier
                // 20-character date key: flag W gives N, any other flag gives Y. If no such date
                // key came before it, the mapped value is used instead.
                if ("SUMMER_TIME".equals(keyAttr
                    .getAttributeName())
                    && summerTimeFlag != null)
                {
                    params.add("W".equals(summerTimeFlag) ? "N" : "Y");
                }
                else
                {
                    String keyValue = mapping.getKeyValues().get(i);
                    int pipeIdx = keyValue.indexOf('|');
                    // Keeps only the text before the first pipe, so A|B becomes A; a pipe at
                    // position 0 leaves the value unchanged.
                    if (pipeIdx > 0)
                    {
                        log
                            .debug("Found '|', need to split the keyValue: "
                                + keyValue);
                        keyValue = keyValue.substring(0, pipeIdx);
                        log.debug("After split: " + keyValue);
                    }
                    params.add(keyValue);
                }
            }
            else
            {
                dateKey = mapping.getKeyValues().get(i);
                // A 20-character date value carries one extra trailing flag character. The first
                // 19 characters are kept as the date, and the flag is recorded only from the first
                // such key.
                if (dateKey.length() == 20)
                {
                    if (summerTimeFlag == null)
                    {
                        summerTimeFlag = dateKey.substring(19, 20);
                    }
                    dateKey = dateKey.substring(0, 19);
                }
            }
        }

        // The date value is added after all key values: once for a single date column and twice
        // for a date pair. This matches the one or two date placeholders buildSelectStatement
        // writes, and adds null if no DATE key exists.
        if (dateHandling != null)
        {
            if (dateHandling.size() == 1)
            {
                params.add(dateKey);
            }
            else if (dateHandling.size() > 1)
            {
                params.add(dateKey);
                params.add(dateKey);
            }
        }

        return params;
    }

    /**
     * Generates the SELECT statement that will be used to retrive the existing
     * values associated to the keys. <br/>
     * The date condition depends on the interval settings. For dense-sampled
     * interval, it'll query for the most recent values, for sparse-sampled
     * interval the latest ones and for any other the exact ones.
     * 
     * @param sampledSparse
     * @param sampledDense
     * @return
     */
    public String buildSelectStatement(
        boolean sampledSparse,
        boolean sampledDense) throws WorkbookException
    {

        // The query that will return all attributes.
        String colNames = "";
        // Every registered attribute becomes a column, in HashMap iteration order rather than
        // registration order.
        Set<String> attrNames = attributesByName.keySet();
        Iterator<String> attrIter = attrNames.iterator();
        while (attrIter.hasNext())
        {
            String attrName = attrIter.next();
            
            // Unlike the export builders, an invalid name here raises the checked
            // WorkbookException.
            if (!TextResourceHelper.isValidSqlObjectName(attrName))
			{
                throw new WorkbookException("Column name '"+attrName+"' from excel template, is not valid.");
            }

            String dataType = attributesByName.get(attrName).getDataType();
            String sqlSyntax = getColumnSqlSyntax(dataType, attrName);
            
            colNames += (colNames.length() == 0 ? "" : ", ") + sqlSyntax;
        }

        if (!TextResourceHelper.isValidSqlObjectName(viewName))
        {
            throw new WorkbookException("View name '"+viewName+"' from excel template, is not valid.");
        }

        // The statement is expected contains '?' for each key to be use with
        // PreparedStatement.
        String keyClause = null;

        String keyClauseSubSelect = null;
        Iterator<ClassAttributeMeta> keyIter = keyAttributes.iterator();
        while (keyIter.hasNext())
        {
            ClassAttributeMeta keyAttr = keyIter.next();
            
            String attributeName = keyAttr.getAttributeName();         
            if (!TextResourceHelper.isValidSqlObjectName(attributeName))
			{
                throw new WorkbookException("Column name '"+attributeName+"' from excel template, is not valid.");
            }
            
            // If this is the date, it's handled outside the loop (depending on
            // interval).

            if (!"DATE".equals(keyAttr.getDataType()))
            {
                // Non-date keys become K1=? AND K2=? in key order; DATE keys are left to the date
                // clause.
                if (keyClause != null && keyClause.length() > 0)
                {
                    keyClause += " AND ";
                }
                else
                {
                    keyClause = "";
                }

                keyClause += attributeName + "=?";

                // Only the first non-date key correlates the dense-sampling subquery, e.g.
                // x.K1=VIEW.K1; the value stays null when every key is a date.
                if (keyClauseSubSelect == null)
                {
                    keyClauseSubSelect = "x." + attributeName + "=" + viewName
                        + "." + attributeName;
                }
            }
        }

        String dateClause = null;
        String orderBy = "";
        // Placeholder for the requested date in the same text format as the selected DATE columns;
        // a null parameter falls back to sysdate.
        String dateString = "nvl(to_date(?, '"
            + "yyyy-mm-dd\"T\"hh24:mi:ss" + "'), sysdate)";

        if (dateHandling != null)
        {
            for (String dateColumn : dateHandling)
            {
                if (!TextResourceHelper.isValidSqlObjectName(dateColumn))
                {
                    throw new WorkbookException("Column name '"+dateColumn+"' from excel template, is not valid.");
                }
            }
            if (dateHandling.size() == 1)
            {
                String date = dateHandling.get(0);
                // With one date column and neither flag set, the query matches the exact date.
                // Sparse matches rows at or before the date, newest first. Dense matches the
                // latest date at or before the requested one for the same first key, and sparse
                // wins if both flags are set.
                if (!sampledSparse && !sampledDense)
                {
                    dateClause = date + "=" + dateString;
                }
                else if (sampledSparse)
                {
                    dateClause = date + "<=" + dateString;
                    orderBy = " ORDER BY " + date + " DESC";
                }
                else if (sampledDense)
                {
                    dateClause = date + "=(SELECT max(x." + date + ") FROM "
                        + viewName + " x WHERE " + "x." + date + "<="
                        + dateString + " AND " + keyClauseSubSelect + ")";
                    orderBy = " ORDER BY " + date + " DESC";
                }
            }
            else if (dateHandling.size() > 1)
            {
                // Two or more columns are read as a validity interval: the start is at or before
                // the date and the end is null or after it. This clause holds two placeholders.
                String date1 = dateHandling.get(0);
                String date2 = dateHandling.get(1);
                dateClause = date1
                    + "<="
                    + dateString
                    + " AND ("
                    + date2
                    + " IS NULL OR "
                    + date2
                    + ">"
                    + dateString
                    + ")";
            }
        }

        String sql = "SELECT " + colNames + " FROM " + viewName;

        // Joins whichever clauses exist with AND; orderBy is appended in every case but is
        // non-empty only when a date clause was built.
        if (keyClause != null && dateClause != null)
        {
            sql += " WHERE " + keyClause + " AND " + dateClause + orderBy;
        }
        else if (keyClause != null)
        {
            sql += " WHERE " + keyClause + orderBy;
        }
        else if (dateClause != null)
        {
            sql += " WHERE " + dateClause + orderBy;
        }
        else
        {
            sql += orderBy;
        }

        return sql;
    }

    /**
     * Export Data
     * 
     * Generate parameter syntax based on the SQL data type of the given column.
     * 
     * @param dataType
     * @return
     */
    private String getParameterSqlSyntax(String dataType)
    {
        // Wraps the placeholder in the conversion that turns bound text back into the column type.
        // DATE parses the same format used when selecting, INTEGER and NUMBER use to_number, and
        // any other type binds ? directly.
        String sqlSyntax = "?";

        if ("DATE".equals(dataType))
        {
            sqlSyntax = "to_date(?, '" + "yyyy-mm-dd\"T\"hh24:mi:ss"
                + "')";
        }
        else if ("INTEGER".equals(dataType))
        {
            sqlSyntax = "to_number(?)";
        }
        else if ("NUMBER".equals(dataType))
        {
            sqlSyntax = "to_number(?)";
        }

        return sqlSyntax;
    }

    /**
     * For debugging...
     */
    @Override
    public String toString()
    {
        String str = "ClassName=" + className + ", ClassType=" + classType
            + ", ViewName=" + viewName + ", TimeScopeCode=" + timeScopeCode
            + ", DateHandling=[" + dateHandling + "]";

        Iterator<ClassAttributeMeta> it = keyAttributes.iterator();
        while (it.hasNext())
        {
            str += "\n\tKey: " + it.next();
        }

        Iterator<ClassAttributeMeta> attrIter = attributesByName.values()
            .iterator();
        while (attrIter.hasNext())
        {
            str += "\n\tAttribute: " + attrIter.next();
        }

        return str;
    }

    // =============================================================
    // methods for dynamic preparedStatement use
    // =============================================================

    protected static String concatenate(
        List<String> elements,
        String separator)
    {
        // Puts the separator only between elements, so [A, B] with ", " gives "A, B"; an empty
        // list gives an empty string.
        String result = "";
        for (int i = 0; i < elements.size(); i++)
        {
            result += (i == 0 ? "" : separator) + elements.get(i);
        }
        return result;
    }

    /**
     * Export Data
     * 
     * @param attributeNames
     * @return the attribute name is expected to be the columnName
     */
    public String buildUpdateStatement(
        List<String> attributeNames)
    {

        // List.remove(Object) drops only the first occurrence of each key name. The remaining
        // names are sorted so getUpdateStatementParameterNames can reproduce the SET order.
        List<String> sortedAttrNames = new ArrayList<String>(attributeNames);
        // remove all key attributes, these are deal with afterwards
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            sortedAttrNames.remove(getClassKeys().get(i).getAttributeName());
        }
        Collections.sort(sortedAttrNames);

        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < sortedAttrNames.size(); i++)
        {
            String attrName = sortedAttrNames.get(i);
            // Each non-key name must be a registered attribute; otherwise getNamedAttribute
            // returns null and this line throws.
            String dataType = getNamedAttribute(attrName).getDataType();
            values.add(sqlName(attrName) + "=" + getParameterSqlSyntax(dataType));
        }
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            ClassAttributeMeta keyAttr = getClassKeys().get(i);
            keys.add(sqlName(keyAttr.getAttributeName()) + "="
                + getParameterSqlSyntax(keyAttr.getDataType()));
        }

        // Placeholders run in this order: the sorted values first, then the keys in key order.
        // With keys K1, K2 and attributes B, A of plain types, this gives UPDATE V SET A=?, B=?
        // WHERE K1=? AND K2=?.
        return "UPDATE " + sqlName(getViewName()) + " SET " + concatenate(values, ", ")
            + " WHERE " + concatenate(keys, " AND ");
    }

    /**
     * Export Data
     * 
     * @param attributeNames
     * @return the attribute name is expected to be the columnName
     */
    public String buildInsertStatement(
        List<String> attributeNames)
    {
        List<String> sortedAttrNames = new ArrayList<String>(attributeNames);
        // remove all key attributes, these are dealt with afterwards
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            sortedAttrNames.remove(getClassKeys().get(i).getAttributeName());
        }
        Collections.sort(sortedAttrNames);

        List<String> columns = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // Key columns come first in key order, followed by the sorted non-key columns, the same
        // order getInsertStatementParameterNames returns.
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            ClassAttributeMeta keyAttr = getClassKeys().get(i);
            columns.add(sqlName(keyAttr.getAttributeName()));
            values.add(getParameterSqlSyntax(keyAttr.getDataType()));
        }

        for (int i = 0; i < sortedAttrNames.size(); i++)
        {
            String attrName = sortedAttrNames.get(i);
            String dataType = getNamedAttribute(attrName).getDataType();
            columns.add(sqlName(attrName));
            values.add(getParameterSqlSyntax(dataType));
        }
        return "INSERT INTO " + sqlName(getViewName()) + " (" + concatenate(columns, ", ")
            + ") VALUES (" + concatenate(values, ", ") + ")";
    }

    /**
     * Export Data
     * 
     * Return SQL syntax that determine existing entries from PKs
     * 
     * @return
     */
    public String buildExistsStatement()
    {
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            ClassAttributeMeta keyAttr = getClassKeys().get(i);
            keys.add(sqlName(keyAttr.getAttributeName()) + "="
                + getParameterSqlSyntax(keyAttr.getDataType()));
        }
        // Has one placeholder per key in key order and returns a row only when an entry with those
        // key values exists.
        return "SELECT 1 FROM " + sqlName(getViewName()) + " WHERE "
            + concatenate(keys, " AND ");
    }

    /**
     * Export Data
     * 
     * @param attributeNames
     * @return the parameter names are equivalent to the parameter names from
     *         buildUpdateStatement()
     */
    public List<String> getUpdateStatementParameterNames(
        List<String> attributeNames)
    {
        // Copies the names, removes the keys, sorts the rest and appends the keys in key order,
        // which is the placeholder order of buildUpdateStatement for the same input.
        List<String> parameterNames = new ArrayList<String>(attributeNames);

        // remove all key attributes, these are dealt with afterwards
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            parameterNames.remove(getClassKeys().get(i).getAttributeName());
        }
        Collections.sort(parameterNames);

        // add the Primary Keys at the very end
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            ClassAttributeMeta keyAttr = getClassKeys().get(i);
            parameterNames.add(keyAttr.getAttributeName());
        }
        return parameterNames;
    }

    /**
     * Export Data
     * 
     * @param attributeNames
     * @return the parameter names are equivalent to the parameter names from
     *         buildInsertStatement()
     */
    public List<String> getInsertStatementParameterNames(
        List<String> attributeNames)
    {
        List<String> valueColumnNames = new ArrayList<String>(attributeNames);
        // remove all key attributes, these are dealt with afterwards
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            valueColumnNames.remove(getClassKeys().get(i).getAttributeName());
        }
        Collections.sort(valueColumnNames);

        List<String> parameterNames = new ArrayList<String>();
        for (int i = 0; i < getClassKeys().size(); i++)
        {
            ClassAttributeMeta keyAttr = getClassKeys().get(i);
            parameterNames.add(keyAttr.getAttributeName());
        }
        // Keys come first, then the sorted non-key names, matching buildInsertStatement's column
        // order; a key missing from attributeNames is still listed.
        parameterNames.addAll(valueColumnNames);

        return parameterNames;
    }

}
