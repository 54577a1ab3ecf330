/*
 * Collects class and attribute names from workbook mappings, then resolves them against database
 * metadata in three passes that share one map of ClassMeta objects. The first pass reads each
 * class's view, type, time scope and date handling, the second reads its ordered keys, and the
 * third reads data types for the remaining attributes. Each pass opens its own connection and
 * reuses one prepared statement for every name. Classes not found in the first pass go into
 * unknownClasses and are skipped by the key pass. Callers register every source before initialise
 * and then read results through getClassMeta or isValidVariable.
 */
package com.ec.frmw.report.xls;

import com.ec.eccore.util.sql.ConnectionFactory;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The root class of the XLS Loader internal model.  Used during read operations to populate cells with values from 
 * the database.  It is not used during write operations.
 */
public class ClassMetaModel {
	
	/*
	 * Regular expression patterns.
	 */
	protected static final Pattern DATE_HANDLING_PROPERTY = Pattern.compile("(\\w+)");
	
	/*
	 * SQL statements for metadata queries.
	 */
	protected final String CLASS_META_SELECT =
		"SELECT  ecdp_classmeta.getClassViewName(class_name) AS view_name\n" +
		",     time_scope_code\n"+
		",     class_type\n"+
		",     ecdp_classmeta.getClassDateHandeling(class_name,class_type) AS date_handling1\n" +
		",     ecdp_calc_meta.getDateHandlingProperties(class_name) AS date_handling2\n" +
		"FROM  class \n"+
		"WHERE class_name=?";

	/**
	 * Keys come back in sort_order, which fixes the order passed to setKey and so the key index
	 * that callers use.
	 */
	protected final String CLASS_KEY_META_SELECT =
		"SELECT class_name, sql_syntax, data_type FROM v_class_keys WHERE class_name=? ORDER BY sort_order ASC";

	/**
	 * Binds the class view name and an attribute column name; a row here is what makes an
	 * attribute known, together with its data type.
	 */
	protected final String CLASS_VIEW_COL_SELECT =
		"SELECT EcDb_Utils.toEcDataType(data_type) AS data_type FROM all_tab_columns WHERE table_name=? AND column_name = ?";
	
	/*
	 * Logging.
	 */
	protected final Logger log = Logger.getLogger(getClass());
	
	/*
	 * Model state variables.
	 */
	protected Set<String> classNames = new HashSet<String>();
	/**
	 * Attribute names per class, filled only by the two-argument registerSource; a class
	 * registered without attributes has no entry.
	 */
	protected Map<String,Set<String>> attributesByClassName = new HashMap<String,Set<String>>();
	private Map<String,ClassMeta> classMetaByClassName = new HashMap<String,ClassMeta>();
	/**
	 * Classes with no row from the class query; later passes and later initialise calls skip them.
	 */
	private Set<String> unknownClasses = new HashSet<String>();  
	/**
	 * Attribute names that could not be resolved, by class: every registered one for a class with
	 * no ClassMeta, or single ones with no matching view column.
	 */
	private Map<String,Set<String>> unknownClassAttributes = new HashMap<String,Set<String>>();

	/**
	 * Registers a class (no attributes) to facilitate initialisation of the model. 
	 */
	@SuppressWarnings("unused")
	protected void registerSource(String className)
	{
		// Names are trimmed here and in getClassMeta so lookups match despite stray spaces.
		classNames.add(className.trim());
	}
	
	/**
	 * Registers an attribute of a class to facilitate initialisation of the model. 
	 */
	public void registerSource(String className, String attributeName) {
		// Trimmed before use as a key so the same class written with surrounding spaces shares one
		// entry; attribute names are stored as given and trimmed when resolved.
		className = className.trim();
		classNames.add(className);
		if (!attributesByClassName.containsKey(className)) 
			attributesByClassName.put(className, new HashSet<String>());
		attributesByClassName.get(className).add(attributeName);
	}

	/**
	 * @return Returns the meta-data for the specified class.
	 */
	public ClassMeta getClassMeta(String className) {
		// Returns null for a class that initialise did not find or that was never registered.
		return classMetaByClassName.get(className.trim());
	}
	
	/**
	 * Parses and sanitises the date handling properties for a class.
	 * @param dateHandlingProps The string containing the comma-separated list of properties.
	 * @return the list of date handling properties parsed from the specified string.
	 */
	private List<String> parseDateHandlingProps(String dateHandlingProps) 
	{
		List<String> props = new ArrayList<String>();

		//load list & identify properties
		Matcher matcher = DATE_HANDLING_PROPERTY.matcher(dateHandlingProps);
		// Example: "FROM_DATE,START_DATE,PRODUCTION_DAY" collects three words; START_DATE is then
		// dropped because FROM_DATE is present, and PRODUCTION_DAY is dropped, leaving
		// [FROM_DATE].
		while (matcher.find())
		{
			String property = matcher.group();
			props.add(property);
		}
		
		//clear up conflicting properties
		if (props.contains("DAYTIME")) 
		{
			// DAYTIME outranks FROM_DATE and START_DATE; List.remove(Object) drops only the first
			// copy of each.
			props.remove("FROM_DATE");
			props.remove("START_DATE");
		}
		else if (props.contains("FROM_DATE"))
			props.remove("START_DATE");
		// PRODUCTION_DAY is never kept as a date handling property.
		if (props.contains("PRODUCTION_DAY"))
			props.remove("PRODUCTION_DAY");
		
		//return result
		return props;
	}
	
	/**
	 * The three passes depend on each other: keys are attached to ClassMeta objects made by the
	 * first pass, and the attribute pass reads their view names. Database or lookup failures
	 * propagate after cleanup.
	 */
	public void initialise() throws SQLException, NamingException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Classes already resolved by an earlier call are dropped from the work list, so a second
		// initialise queries only newly registered classes.
		classNames.removeAll(classMetaByClassName.keySet());
		
		try
		{
			// Find meta-data for all external classes
			log.info("Read class meta using SQL: " + CLASS_META_SELECT);
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(CLASS_META_SELECT);
			Iterator<String> classIter = classNames.iterator();
			while (classIter.hasNext()) {
				String className = classIter.next();
				// A class already known to be missing is not queried again.
				if (!unknownClasses.contains(className)) {
					stmt.setString(1, className);
					rs = stmt.executeQuery();
					// No row means the class is not defined, so it is remembered as unknown and
					// gets no ClassMeta.
					if (!rs.next()) {
						unknownClasses.add(className);
						log.debug("Class metadata not found: Class_Name='" + className +"'.");
					}
					else {
						String viewName = rs.getString("VIEW_NAME");
						String classType = rs.getString("CLASS_TYPE");
						String timeScopeCode = rs.getString("TIME_SCOPE_CODE");
						String dateHandling1 = rs.getString("DATE_HANDLING1");
						String dateHandling2 = rs.getString("DATE_HANDLING2");
						List<String> dateHandlingProperties = null;
						// A date_handling1 of OBJECT forces the DAYTIME and END_DATE properties;
						// otherwise the second column is parsed, and when that is null the
						// ClassMeta gets no property list.
						if ("OBJECT".equals(dateHandling1)) 
							dateHandlingProperties = parseDateHandlingProps("DAYTIME,END_DATE");
						else if (dateHandling2!=null)
							dateHandlingProperties = parseDateHandlingProps(dateHandling2);				
						classMetaByClassName.put(className, new ClassMeta(className,classType,viewName,timeScopeCode,dateHandlingProperties));
						log.debug("Class_Name='" + className +"'" +
								", View_Name='" + viewName +"'" +
								", Time_Scope_Code='" + timeScopeCode + "'" +
								", Date_Handling1='" + dateHandling1 + "'" +
								", Date_Handling2='" + dateHandling2 + "'");
					}
					// Closed and cleared for each class so every query starts fresh and the
					// finally block does not close the same result set again.
					rs.close();
					rs = null;
				}
			}
		}
		finally
		{
			ConnectionFactory.cleanUp(conn,stmt,rs);
		}

		try
		{
			// Find meta-data for all class keys
			log.info("Read class keys using SQL: " + CLASS_KEY_META_SELECT);
			conn = ConnectionFactory.getConnection();		
			stmt = conn.prepareStatement(CLASS_KEY_META_SELECT);
			Iterator<String> it = classNames.iterator();
			while (it.hasNext()) {
				// Names are registered trimmed, so trimming here again changes nothing.
				String className = it.next().trim();
				if (!unknownClasses.contains(className)) {
					List<ClassAttributeMeta> keys = new ArrayList<ClassAttributeMeta>();
					stmt.setString(1,className);
					rs = stmt.executeQuery();
					while (rs.next())
					{
						String attrName = rs.getString("SQL_SYNTAX");
						String dataType = rs.getString("DATA_TYPE");
						keys.add(new ClassAttributeMeta(className,attrName,dataType,true));
						log.debug("KEY: Class_Name='" + className + "'" +
								", Attribute_Name='" + attrName + "'" +
								", Data_Type='" + dataType + "'");
					}
					// Every class reaching here got a ClassMeta in the first pass, so the lookup
					// finds it; a class with no key rows gets an empty key list.
					classMetaByClassName.get(className).setKey(keys);
					rs.close();
					rs = null;
				}
			}
		}
		finally
		{
			ConnectionFactory.cleanUp(conn,stmt,rs);
		}

		try
		{
			// Find meta-data for non-key attributes
			log.info("Read non-key class attributes using SQL: " + CLASS_VIEW_COL_SELECT);
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(CLASS_VIEW_COL_SELECT);
			Iterator<String> classIter = classNames.iterator();
			while (classIter.hasNext()) {
				String className = classIter.next().trim();
				ClassMeta classMeta = classMetaByClassName.get(className);
				// Without a ClassMeta, all of the class's registered attributes are recorded as
				// unknown.
				if (classMeta==null)
					unknownClassAttributes.put(className,attributesByClassName.get(className));
				else {
					String viewName = classMeta.getViewName();
					Set<String> attributes = attributesByClassName.get(className);
					Iterator<String> attrIter = attributes.iterator();
					while (attrIter.hasNext()) {
						String attrName = attrIter.next().trim();
						// Only attributes the ClassMeta cannot yet resolve by name are queried.
						if (classMeta.getNamedAttribute(attrName)==null) {
							stmt.setString(1,viewName);
							stmt.setString(2,attrName);
							rs = stmt.executeQuery();
							String dataType = null;
							if (rs.next()) {
								dataType = rs.getString("DATA_TYPE");
								log.debug("ATTR: Class_Name='" + className + "'" +
										", Attribute_Name='" + attrName + "'"+
										", Data_Type='" + dataType + "'");
								classMeta.registerAttribute(new ClassAttributeMeta(className,attrName,dataType,false));
							}
							else {
								// With no matching column, the attribute joins the unknown set for
								// its class, which is created on first use.
								if (!unknownClassAttributes.containsKey(className))
									unknownClassAttributes.put(className,new HashSet<String>());
								unknownClassAttributes.get(className).add(attrName);
							}
							rs.close();
							rs = null;
						}
					}
				}
			}
		}
		finally
		{
			ConnectionFactory.cleanUp(conn,stmt,rs);
		}
	}

	/**
	 * Splits on dots and uses the first two parts, so "WELL.OIL_VOL" checks class WELL for
	 * attribute OIL_VOL; a name with no dot makes the second index throw.
	 */
	public boolean isValidVariable(String name) {
		String className = name.split("\\.")[0];
		String attributeName = name.split("\\.")[1];
		return classMetaByClassName.containsKey(className) &&
			(classMetaByClassName.get(className).getNamedAttribute(attributeName) != null);
	}

	/**
	 * Appends each resolved ClassMeta's text form on its own line after a header, in the HashMap's
	 * unspecified order.
	 */
	public String asString() {
		String dump = "=================== ClassMetaModel ===================";
		Set<String> classes = classMetaByClassName.keySet();
		Iterator<String> classIter = classes.iterator();
		while (classIter.hasNext()) {
			ClassMeta classMeta = classMetaByClassName.get(classIter.next());
			dump += "\n" + classMeta;
		}
		return dump;
	}
	
}
