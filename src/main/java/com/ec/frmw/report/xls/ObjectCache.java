package com.ec.frmw.report.xls;

import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ObjectCache {

	/**
	 * SQL texts run by initialise. Each one binds the context code to its single object_id
	 * placeholder.
	 */
	private static class Query {
		//  Operatorene må konverteres til = < > >= <= <>
		//  fra: REPT_OBJ_COND_OPERATOR  (EQUALS, GREATER_THAN, GREATER_THAN_EQUALS, LESS_THAN, LESS_THAN_EQUALS, NOT_EQUALS)
	    
		public static final String REPT_OBJECT_TYPE = "select o.object_code as context_code, o.object_type_code, "
				+ "o.rept_obj_type_category,  Decode(rept_obj_type_category,'DB',ecdp_classmeta.getClassViewName(o.object_type_code),null) as view_name "
				+ ",Decode(rept_obj_type_category,'DB',ec_class.class_type(o.object_type_code),null) as class_type "
				+ " ,Decode(rept_obj_type_category,'DB',ecdp_calc_meta.getDateHandlingProperties(o.object_type_code),null) as date_handling "
				+ " from dv_rept_object_type o where  o.object_id=?";
		
		public static final String REPT_OBJECT_FILTER = "select object_type_code, sql_syntax, "
				+ "Nvl(Ec_Class_Attribute.data_type(object_type_code,sql_syntax),'STRING') as data_type, "
				+ "REPT_OBJ_COND_OPERATOR, parameter_filter  from rept_object_filter t where  object_id=?";
		
		public static final String REPT_OBJECT_ATTRIBUTE = "select object_id, object_type_code, sql_syntax, "
				+ "Nvl(Ec_Class_Attribute.data_type(object_type_code,sql_syntax),'STRING') as data_type "
				+ "from   rept_object_attribute where  object_id=?";
		
	}
	
	public static class ComparisonOperator {
		public static final String EQUALS						= "EQUALS";
		public static final String GREATER_THAN					= "GREATER_THAN";
		public static final String GREATER_THAN_EQUALS			= "GREATER_THAN_EQUALS";
		public static final String LESS_THAN					= "LESS_THAN";
		public static final String LESS_THAN_EQUALS				= "LESS_THAN_EQUALS";
		public static final String NOT_EQUALS					= "NOT_EQUALS";
	}
	
	/**
	 * Holds one rept_object_filter row that has a parameter_filter. The operator is stored as its
	 * SQL symbol, ready to place between the column and the bound placeholder.
	 */
	private class ParameterFilter {
		public String parameterFilter;
		public String operator;
		public String sqlSyntax;
		
		public String getParameterFilter() {
			return parameterFilter;
		}
		
		public void setParameterFilter(String parameterFilter) {
			this.parameterFilter = parameterFilter;
		}

		public String getOperator() {
			return operator;
		}

		public String getSqlSyntax() {
			return sqlSyntax;
		}

		public void setSqlSyntax(String sqlSyntax) {
			this.sqlSyntax = sqlSyntax;
		}

		/**
		 * Maps a REPT_OBJ_COND_OPERATOR code to its SQL symbol. Any other value, including null,
		 * leaves the field as it was, which is null for a new filter.
		 */
		public void setOperator(String operator) {
			if (ComparisonOperator.EQUALS.equals(operator)) {
				this.operator = "=";
			} 
			if (ComparisonOperator.GREATER_THAN.equals(operator)) {
				this.operator = ">";
			} 
			if (ComparisonOperator.LESS_THAN.equals(operator)) {
				this.operator = "<";
			}
			if (ComparisonOperator.GREATER_THAN_EQUALS.equals(operator)) {
				this.operator = ">=";
			} 
			if (ComparisonOperator.LESS_THAN_EQUALS.equals(operator)) {
				this.operator = "<=";
			}
			if (ComparisonOperator.NOT_EQUALS.equals(operator)) {
				this.operator = "<>";
			}
		}
	} 

	protected final Logger                        log = Logger.getLogger(this.getClass());
	protected Map<String, ReptObjectType> objectTypeByObjectTypeCode = new HashMap<String, ReptObjectType>();
	protected Map<String, Set<IObject>>   objectsByObjectTypeCode = new HashMap<String, Set<IObject>>(); 
	protected String                      contextId = null;
	protected String                      startDate = null;
	protected String                      endDate = null;
	protected boolean                     isInitialised = false;
	protected Map<String, String>		  parameterValueByName = null;
	
	/** Simple data bean to hold sql select statement and its parameters. */ 
	private static class SelectStatement {
		protected String        sql = null;
		protected List<String>  parameters = new ArrayList<String>();
		protected Set<String>   selectFields = new HashSet<String>();
	}
	
	/** Hold the meta data from rept_object_type */
	private static class ReptObjectType {
		protected String                      contextCode;
		protected String                      objectTypeCode; 
		protected String                      objectTypeCategory;
		protected String                      dataType;
		protected String                      viewName;
		protected String                      classType;
		protected String                      className;
		private String[]                      dateHandlingProps;
		protected List<String>                sqlSyntaxKeys = new ArrayList<String>();
		protected Set<String>                 sqlSyntaxses = new HashSet<String>();
		protected Map<String, String>         dataTypeBySqlSyntax = new HashMap<String, String>();
		protected List<ParameterFilter>       parameterFilters = new ArrayList<ParameterFilter>();
		protected boolean                     isRead = false;
		
		
		
		/**
		 * Parses a comma separated list of date columns. Null or blank gives a zero-length array,
		 * so getDateHandlingProps never returns null once this has run. Every column is checked
		 * before it is used as SQL text. Each is then registered as a selected column of type
		 * DATE, and a later filter, attribute or key row for the same column overwrites that type.
		 */
		public void setDateHandling(String dateHandling) throws WorkbookException {
			if (dateHandling != null && dateHandling.trim().length() == 0)
				dateHandling = null;
			if (dateHandling == null)
				dateHandlingProps = new String[0];
			else
				dateHandlingProps = dateHandling.split(",");
			for (String dateColumn : dateHandlingProps) {
				if (! TextResourceHelper.isValidSqlObjectName(dateColumn))
					throw new WorkbookException("The date column '" + dateColumn + "' is not valid.");
				sqlSyntaxses.add(dateColumn);
				dataTypeBySqlSyntax.put(dateColumn, "DATE");
			}
		}
		
		public String[] getDateHandlingProps() {
			return dateHandlingProps;
		}
	}
	
	/** 
	 * Constructor. 
	 * 
	 * @param contextId     The calc_context_code 
	 * @param startDate     The calculation period start date
	 * @param endDate       The calculation period end date
	 * @param parameters    Report parameter values by parameter name
	 */
	public ObjectCache(String contextId, String startDate, String endDate, Map<String, String> parameters) {
		this.contextId = contextId;
		this.startDate = startDate;
		this.endDate   = endDate;
		// Copied so later changes to the caller's map do not alter the bound filter values. A null
		// map throws a NullPointerException here.
		this.parameterValueByName = new HashMap<String, String>(parameters);
		isInitialised  = false;
	}
	
	/** 
	 * Initialise this cache. The cache is initialised in several steps:
	 * <ol>
	 *  <li>Fetch all object types associated with the context</li>
	 *  <li>Fetch all filter attributes (rept_object_filter) associated with each object type.</li>
	 *  <li>Fetch all 'extra' attributes (taken from rept_object_attribute) for each object type.</li>
	 *  <li>Fetch all key parts (taken from v_class_keys) for each object type.</li>
	 * </ol>
	 * Each object type will be paired with (a maximum of) three sets of attributes: 
	 * One set from rept_object_filter, one set from rept_object_attribute and one 
	 * set for the key parts. The date handling columns of an object type are
	 * added to its attributes as well.
	 * 
	 * The actual download is delayed. It will only take place when getObjects is called.
	 * 
	 * @throws WorkbookException
	 */
	public void initialise() throws WorkbookException {
		Connection        conn = null;
		PreparedStatement stmt = null;
		ResultSet         rs = null;
		long              startMillis = -1L;
		long              stopMillis = -1L;
		int               recordCount = 0;
		

		// Read object types -----------------------------------------------------------
		recordCount = 0;
		startMillis = System.currentTimeMillis();
		if (log.isDebugEnabled())
			log.debug("Read object types for context '" + contextId + "': " + Query.REPT_OBJECT_TYPE);
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(Query.REPT_OBJECT_TYPE);
			stmt.setString(1, contextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				recordCount++;
				
				ReptObjectType objectType = new ReptObjectType();
				objectType.contextCode           = rs.getString("context_code");
				objectType.objectTypeCode        = rs.getString("object_type_code");
				objectType.objectTypeCategory    = rs.getString("rept_obj_type_category");
				objectType.classType             = rs.getString("class_type");
				objectType.viewName              = rs.getString("view_name");
				String dateHandling              = rs.getString("date_handling");
				if (dateHandling != null) {
					// Leading and trailing commas are stripped before the split. A leading comma
					// would otherwise produce an empty first element that fails validation.
					// Example: ",DAYTIME,END_DATE," becomes "DAYTIME,END_DATE".
					dateHandling = dateHandling.replaceAll("^,+", "");
					dateHandling = dateHandling.replaceAll(",+$", "");
				}
				objectType.setDateHandling(dateHandling);

				objectTypeByObjectTypeCode.put(objectType.objectTypeCode, objectType);
				// Each known type gets an empty set up front, so read can add to it without a null
				// check, and getObjects returns an empty set when no rows match.
				objectsByObjectTypeCode.put(objectType.objectTypeCode, new HashSet<IObject>());
				
				if (log.isDebugEnabled()) {
					String recordDescription = "Fetched rept_object_type record: "
							+ "  contextCode="        + objectType.contextCode 
							+ ", objectTypeCode="    + objectType.objectTypeCode
							+ ", objectTypeCategory="+ objectType.objectTypeCategory
							+ ", classType="         + objectType.classType
							+ ", viewName="          + objectType.viewName
							+ ", dateHandling="      + dateHandling
							+ ", calcContext="       + contextId;
					log.debug(recordDescription);
				}
			}
		} catch (SQLException e) {
			throw new WorkbookException("Failed  to read object types", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed  to read object types", e);
		} finally {
			ConnectionFactory.cleanUp(conn,  stmt, rs);
		}
		stopMillis = System.currentTimeMillis();
		log.info(recordCount + " rept_object_type records read in " + (stopMillis-startMillis) + "ms.");

		
		// Read rept_object_filters ------------------------------------------------------
		startMillis = System.currentTimeMillis();
		recordCount = 0;
		if (log.isDebugEnabled())
			log.debug("Read rept_object_filters for context '" + contextId + "': " + Query.REPT_OBJECT_FILTER);
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(Query.REPT_OBJECT_FILTER);
			stmt.setString(1, contextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				recordCount++;
				String               objectTypeCode      = rs.getString("object_type_code");
				String               sqlSyntax           = rs.getString("sql_syntax");
				String               dataType            = rs.getString("data_type");
				String               parameterFilter     = rs.getString("parameter_filter");
				String               operator            = rs.getString("rept_obj_cond_operator");
				
				if (log.isDebugEnabled()) {
					String recordDescription = "Fetched rept_object_filter record: "
							+ "  objectTypeCode="      + objectTypeCode 
							+ ", sqlSyntax="          + sqlSyntax
							+ ", dataType="           + dataType
							+ ", operator="           + operator
							+ ", parameterFilter="    + parameterFilter
							+ ", calcContext="        + contextId;
					log.debug(recordDescription);
				}

				// A filter row whose object type did not come back from the type query aborts
				// initialisation instead of being ignored.
				if (! objectTypeByObjectTypeCode.containsKey(objectTypeCode))
					throw new WorkbookException("Unknown class object type '" + objectTypeCode + "' found.");
				ReptObjectType dbObjectType = objectTypeByObjectTypeCode.get(objectTypeCode);
				dbObjectType.sqlSyntaxses.add(sqlSyntax);
				dbObjectType.dataTypeBySqlSyntax.put(sqlSyntax, dataType);
				
				// Only rows with a non-blank parameter_filter become WHERE conditions. The other
				// rows just add a selected column.
				if (parameterFilter != null && parameterFilter.trim().length() > 0) {
					ParameterFilter filter = new ParameterFilter();
					filter.setParameterFilter(parameterFilter);
					filter.setOperator(operator);
					filter.setSqlSyntax(sqlSyntax);
					dbObjectType.parameterFilters.add(filter);
				}
			}
		} catch (SQLException e) {
			throw new WorkbookException("Failed to read rept_object_filter.", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed to read rept_object_filter.", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		stopMillis = System.currentTimeMillis();
		log.info(recordCount + " object type attribute records read in " + (stopMillis-startMillis) + "ms.");


		// Read rept_object_attributes --------------------------------------------------------
		startMillis = System.currentTimeMillis();
		recordCount = 0;
		if (log.isDebugEnabled())
			log.debug("Read rept_object_attributes for context '" + contextId + "': " + Query.REPT_OBJECT_ATTRIBUTE);
		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(Query.REPT_OBJECT_ATTRIBUTE);
			stmt.setString(1, contextId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				recordCount++;
				String               objectTypeCode = rs.getString("object_type_code");
				String               sqlSyntax      = rs.getString("sql_syntax");
				String               dataType       = rs.getString("data_type");
				
				if (log.isDebugEnabled()) {
					String recordDescription = "Fetched rept_object_attribute record: "
							+ "  objectTypeCode="      + objectTypeCode 
							+ ", sqlSyntax="          + sqlSyntax
							+ ", dataType="           + dataType
							+ ", calcContext="        + contextId;
					log.debug(recordDescription);
				}
				if (! objectTypeByObjectTypeCode.containsKey(objectTypeCode))
					throw new WorkbookException("Unknown class object type '" + objectTypeCode + "' found.");
				ReptObjectType dbObjectType = objectTypeByObjectTypeCode.get(objectTypeCode);
				dbObjectType.sqlSyntaxses.add(sqlSyntax);
				dbObjectType.dataTypeBySqlSyntax.put(sqlSyntax, dataType);
			}
		} catch (SQLException e) {
			throw new WorkbookException("Failed to read rept_object_attributes.", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed to read rept_object_attributes.", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		stopMillis = System.currentTimeMillis();
		log.info(recordCount + " rept_object_attribute records read in " + (stopMillis-startMillis) + "ms.");

		
		// Read class keys ---------------------------------------------------------------
		startMillis = System.currentTimeMillis();
		recordCount = 0;
		try {
			// Skipped when there are no types, because "in ()" is not valid SQL.
			if (! objectTypeByObjectTypeCode.isEmpty()) {
				String inList = "";
				String[] classNames = objectTypeByObjectTypeCode.keySet().toArray(new String[0]);
				for (int i = 0; i < classNames.length; i++) {
					// The class names are placed directly into the SQL text instead of being
					// bound, so each one is validated first. Example: codes A and B give the list
					// 'A','B'.
					if (! TextResourceHelper.isValidSqlObjectName(classNames[i]))
						throw new WorkbookException("Class name '" + classNames[i] + "' is not valid.");
					inList = inList + (i == 0 ? "" : ",") + "'" + classNames[i] + "'";
				}
				conn = ConnectionFactory.getConnection();
				// Ordering by sort_order fixes the order of sqlSyntaxKeys. buildObject joins the
				// key parts in that order.
				stmt = conn.prepareStatement("select class_name,sql_syntax,data_type,label from v_class_keys where class_name in (" + inList + ") order by sort_order ASC");
				rs   = stmt.executeQuery();
				while (rs.next()) {
					recordCount++;
					String className    = rs.getString("class_name");
					String sqlSyntax    = rs.getString("sql_syntax");
					String dataType     = rs.getString("data_type");
					
					// class_name comes back as one of the object type codes in the IN list, so the
					// lookup matches a type loaded above.
					ReptObjectType dbObjectType = objectTypeByObjectTypeCode.get(className);
					dbObjectType.sqlSyntaxKeys.add(sqlSyntax);
					dbObjectType.sqlSyntaxses.add(sqlSyntax);
					dbObjectType.dataTypeBySqlSyntax.put(sqlSyntax, dataType);
					// The type's data type is that of its key: a non-DATE part wins, as in buildObject.
					if (dbObjectType.dataType == null || ! "DATE".equals(dataType))
						dbObjectType.dataType = dataType;
				}
			}
		} catch (SQLException e) {
			throw new WorkbookException("Failed to read class keys.", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed to read class keys.", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		stopMillis = System.currentTimeMillis();
		log.info(recordCount + " class key records read in " + (stopMillis-startMillis) + "ms.");
				
		startMillis = System.currentTimeMillis();
		recordCount = 0;
		
		isInitialised = true;
	}
	
	
	// Colum select statement build utility
	/** Build proper select statement for the various data type columns */ 
	private static String getColumnSqlSyntax(String dataType, String columnName) {
		String sqlSyntax = columnName;
		// Dates and numbers are retrieved using their string value representation.
		if ("DATE".equals(dataType))
			sqlSyntax = "to_char(" + columnName + ", 'yyyy-mm-dd\"T\"hh24:mi:ss') as " + columnName;
		else if ("INTEGER".equals(dataType))
			sqlSyntax = "to_char(" + columnName + ") as " + columnName;
		else if ("NUMBER".equals(dataType))
			sqlSyntax =  "to_char(" + columnName + ") as " + columnName;
		else
			sqlSyntax = columnName;
		return sqlSyntax;
	}
	
	/**
	 * Builds the SELECT for one type. Placeholders appear in the same order their values are added
	 * to parameters: the date bounds first, then the filters. This order must hold because the
	 * WHERE clause puts the date clause before the key clause.
	 */
	protected SelectStatement buildSelectStatement(ReptObjectType objectType) throws WorkbookException {
		SelectStatement select = new SelectStatement();
		
		// Columns
		String colNames = "";
		Iterator<String> iter = objectType.sqlSyntaxses.iterator();
		while (iter.hasNext()) {
			String sqlSyntax = iter.next();
			// Every selected column is written into the SQL as text, so each must pass validation,
			// including the key and date columns.
			if (! TextResourceHelper.isValidSqlObjectName(sqlSyntax))
				throw new WorkbookException("Attribute '" + sqlSyntax + "' used in filtering, is not valid.");
			String dataType = objectType.dataTypeBySqlSyntax.get(sqlSyntax);
			colNames += (colNames.length() == 0 ? "" : ", ") + getColumnSqlSyntax(dataType, sqlSyntax);
			select.selectFields.add(sqlSyntax);
		}
		
		// where clause
		String dateClause = null;
		String orderBy = "";
		
		String[] dates = objectType.getDateHandlingProps();
		// One date column gives a half-open range, start inclusive and end exclusive. Two or more
		// use only the first two columns as valid-from and valid-to.
		if (dates.length == 1) {
			// Instantaneous objects (like transactions) are included within the period
			dateClause = dates[0] + ">=to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') AND " + dates[0] + "<to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss')";
			select.parameters.add(startDate);
			select.parameters.add(endDate);
		} else if (dates.length > 1) {
			// from-to-objects are included if overlapping the period
			dateClause = dates[0] + "<to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss') AND (" + dates[1] + " IS NULL OR " + dates[1] + ">to_date(?, 'yyyy-mm-dd\"T\"hh24:mi:ss'))";
			select.parameters.add(endDate);
			select.parameters.add(startDate);	
		}
		
		List<String>    parameterFilters = new ArrayList<String>();
		for (ParameterFilter filter: objectType.parameterFilters) {
			String sqlSyntax = filter.getSqlSyntax();
			String sqlSyntaxDataType = objectType.dataTypeBySqlSyntax.get(sqlSyntax);
			// A filter applies only to a column in the selected set. Filter columns are added to
			// that set during initialise.
			if (objectType.sqlSyntaxses.contains(sqlSyntax)) {
				String paramName = filter.getParameterFilter();
				String operator = filter.getOperator();
				String sqlSyntaxCondition = null;
				
				// Convert the bound parameter to the column's data type
				if ("NUMBER".equals(sqlSyntaxDataType)) {
					sqlSyntaxCondition = sqlSyntax + operator + "to_number(?)";
				} else if ("DATE".equals(sqlSyntaxDataType)) {
					sqlSyntaxCondition = sqlSyntax + operator + "to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')";
				} else {
					sqlSyntaxCondition = sqlSyntax + operator + "?";
				}
				
				parameterFilters.add(sqlSyntaxCondition);
				// The value is looked up by parameter name. A name missing from the report
				// parameters binds null, and a comparison with null matches no rows.
				select.parameters.add(parameterValueByName.get(paramName));
			}
		}
		
		String keyClause = "";
		for (int i = 0; i < parameterFilters.size(); i++)
			keyClause += (i > 0 ? " AND " : "") + parameterFilters.get(i);
		
		// Validated because the view name is written into the SQL. The type query returns a view
		// name only for the 'DB' category, so other categories fail here.
		if (! TextResourceHelper.isValidSqlObjectName(objectType.viewName))
			throw new WorkbookException("View name '" + objectType.viewName + "' from excel report config is not valid.");
		select.sql = "SELECT "+colNames+" FROM " + objectType.viewName;
		if (keyClause.length() > 0 && dateClause != null)
			select.sql += " WHERE " + dateClause + " AND " + keyClause+orderBy;
		else if (keyClause.length() > 0)
			select.sql += " WHERE " + keyClause+orderBy;
		else if (dateClause != null)
			select.sql += " WHERE " + dateClause+orderBy;
		else
			select.sql += orderBy;

		return select;
	}
	
	/**
	 * Turns one result row into an object. The first date column becomes valid-from and the second
	 * becomes valid-to, when present.
	 */
	protected IObject buildObject(ReptObjectType dbObjectType, Map<String, String> valueBySqlSyntax) {
		// Dates are done first since they -- if present -- will be used as start/end dates for the object
		String[] dateHandlingProps = dbObjectType.getDateHandlingProps();
		String validFrom = null;
		String validTo   = null;
		if (dateHandlingProps.length>0) 
			validFrom = valueBySqlSyntax.get(dateHandlingProps[0]);
		if (dateHandlingProps.length>1)
			validTo   = valueBySqlSyntax.get(dateHandlingProps[1]);
		
		// Keys
		String primaryKey = "";
		String dataType   = null;
		int keyCount = dbObjectType.sqlSyntaxKeys.size(); 
		for (int i = 0; i < keyCount; i++) {
			// Date key parts are skipped unless the key has only one part; the
			// remaining parts are joined with '|'.
			if (! "DATE".equals(dbObjectType.dataTypeBySqlSyntax.get(dbObjectType.sqlSyntaxKeys.get(i))) || keyCount == 1) {
				primaryKey += (primaryKey.length() > 0 ? "|" : "") + valueBySqlSyntax.get(dbObjectType.sqlSyntaxKeys.get(i));
				dataType    = dbObjectType.dataTypeBySqlSyntax.get(dbObjectType.sqlSyntaxKeys.get(i));
			}
		}
		return new ECObject(dataType, primaryKey, dbObjectType.objectTypeCode, dbObjectType.className, validFrom, validTo, valueBySqlSyntax, dbObjectType.dataTypeBySqlSyntax);
	}
	
	
	/** 
	 * Reads the objects of an object type into the cache.
	 * 
	 * @param dbObjectType The object type to read
	 * @return             An empty set; the objects are stored in the cache
	 * @throws WorkbookException
	 */
	protected Set<Object> read(ReptObjectType dbObjectType) throws WorkbookException {
		Set<Object>       objects     = new HashSet<Object>();
		Connection        conn        = null;
		PreparedStatement stmt        = null;
		ResultSet         rs          = null; 
		try {
			long  startMillis = System.currentTimeMillis();
			int   recordCount = 0;

			SelectStatement select = buildSelectStatement(dbObjectType);
			log.info("Select for class '" + dbObjectType.className + "':\n" + select.sql);
			conn     = ConnectionFactory.getConnection();
			stmt     = conn.prepareStatement(select.sql);
			// Every value is bound as a string. Conversion to numbers and dates happens in the SQL
			// through to_number and to_date.
			for (int i = 0; i < select.parameters.size(); i++)
				stmt.setString(i + 1, select.parameters.get(i));
			rs  = stmt.executeQuery();
			while (rs.next()) {
				recordCount++;
				Map<String, String>  valueBySqlSyntax = new HashMap<String, String>();			
				Iterator<String> colIter = select.selectFields.iterator();
				while ( colIter.hasNext() ) {
					String colName  = colIter.next();
					String colValue = rs.getString(colName);
					valueBySqlSyntax.put(colName, colValue);
				}
				
				// Create IObject instance
				IObject object = buildObject(dbObjectType, valueBySqlSyntax);
				objectsByObjectTypeCode.get(dbObjectType.objectTypeCode).add(object);
			}
			long stopMillis = System.currentTimeMillis();
			log.info(recordCount + " records records read from class '" + dbObjectType.className + "' in " + (stopMillis-startMillis) + "ms.");
		} catch (SQLException e) {
			throw new WorkbookException("Failed to read objects from class '" + dbObjectType.className + "'", e);
		} catch (NamingException e) {
			throw new WorkbookException("Failed to read objects from class '" + dbObjectType.className + "'", e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
		return objects;
	}
	
	/** 
	 * Return the set of objects associated with an object type. The object type
	 * must be one of the object types for the context. An exception will be
	 * thrown if the object type is unknown. The set can be empty if the object
	 * type is known but no results have been read. 
	 * 
	 * @param objectTypeCode The object type code
	 * @return               The objects of the object type
	 * @throws WorkbookException 
	 */
	public Set<IObject> getObjects(String objectTypeCode) throws WorkbookException {
		if (! objectTypeByObjectTypeCode.containsKey(objectTypeCode))
			throw new WorkbookException("Unknown object type encountered '" + objectTypeCode + "'.");
		
		Set<IObject> objects = new HashSet<IObject>();
		ReptObjectType dbObjectType = objectTypeByObjectTypeCode.get(objectTypeCode);
		if (! dbObjectType.isRead) {
			read(objectTypeByObjectTypeCode.get(objectTypeCode));
			// Set only after read returns normally, so a failed read is tried again on the next
			// call.
			dbObjectType.isRead = true;
			objects = objectsByObjectTypeCode.get(objectTypeCode);
		} else {
			objects = objectsByObjectTypeCode.get(objectTypeCode);
		}
		return objects;
	}
	
	/** 
	 * Checks if an object type is a known object type. Returns false if the
	 * object type is null. 
	 * 
	 * @param objectTypeCode Object type code to check.
	 * @return               True if the object type is known.  
	 */
	public boolean isValidObjectType(String objectTypeCode) {
		return objectTypeByObjectTypeCode.containsKey(objectTypeCode);
	}
	
	
	/** 
	 * Checks if an sql syntax corresponds to an attribute of an object type. This 
	 * method will return false if either the object type or the sql syntax parameter
	 * is null or unknown. 
	 * 
	 * @param objectTypeCode The object type to check
	 * @param sqlSyntax      The sql syntax to check (usually a column name)
	 * @return               True if the sqlSyntax is a valid attribute of the object type.
	 */ 
	public boolean isValidObjectTypeAttribute(String objectTypeCode, String sqlSyntax) {
		if (! objectTypeByObjectTypeCode.containsKey(objectTypeCode))
			return false;
		return objectTypeByObjectTypeCode.get(objectTypeCode).sqlSyntaxses.contains(sqlSyntax);
	}
	
	/** 
	 * Returns the data type of an object type.
	 * Returns "STRING" if the object type is null or unknown. 
	 * 
	 * @param objectTypeCode The object type code
	 * @return               The data type of the object type
	 */
	public String getDataType(String objectTypeCode) {
		String dataType = "STRING";
		if (objectTypeByObjectTypeCode.containsKey(objectTypeCode))
			dataType = objectTypeByObjectTypeCode.get(objectTypeCode).dataType;
		return dataType;
	}
}
