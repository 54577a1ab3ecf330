/*
 * Fills workbook cells with values read from the database, using source names of the form
 * CLASS.ATTRIBUTE split at the first dot. init runs first: it registers every source mapping with
 * a ClassMetaModel and loads its metadata, which getKeyCount, isDateKey, getTimeScopeCode,
 * validate and processReadMappings then look up. Reading groups mappings by class and then by key
 * values, so each distinct record is fetched once and its values are handed to every mapping that
 * refers to it. Write mappings are rejected.
 */
package com.ec.frmw.report.xls;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.IDataAccessHandler;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMultiKeyMapping;
import com.ec.frmw.bs.xls.common.ISourceMapping;
import com.ec.frmw.bs.xls.common.MappingHelper;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.report.xls.MappingFactory.ReadMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Data access handler for the ECDP workbook loader.  Acts as an IDataAccessHandler by supplying data from the ECDP database.
 */
public class DataAccessHandler implements IDataAccessHandler 
{
	/*
	 * Logging.
	 */
	protected final Logger log = Logger.getLogger(getClass());
	
	/*
	 * Internal representation of database meta-data. 
	 */
	protected ClassMetaModel classMetaModel = new ClassMetaModel();
	
	/*
	 * Constructors.
	 */
	public DataAccessHandler()
	{
	}
	
	/**
	 * With a source name, the count comes from the class keys loaded by init; without one, the
	 * mapping's own key values set the count, so the -1 start is always replaced.
	 */
	public int getKeyCount(IMultiKeyMapping mapping)
	{
		int keyCount = -1;
		String sourceName = mapping.getSourceName();
		if (sourceName!=null) 
		{
			String className = getClassNameFromSourceName(sourceName);
			ClassMeta classMeta = classMetaModel.getClassMeta(className);
			keyCount = classMeta.getClassKeys().size();
		}
		else
			keyCount = mapping.getKeyValues().size();
		return keyCount;
	}
	
	/**
	 * keyPos is ignored, so every key of a mapping gets the same converted code of its class.
	 */
	public String getTimeScopeCode(IMultiKeyMapping mapping, int keyPos) throws WorkbookException
	{
		return getTimeScopeCode(mapping);
	}
	
	/**
	 * keyIndex indexes the class keys in sort order and must be below their count; mappings
	 * without a source name never report a date key.
	 */
	public boolean isDateKey(IMultiKeyMapping mapping, int keyIndex)
	{
		boolean dateFlag = false;
		String sourceName = mapping.getSourceName();
		if (sourceName!=null)
		{
			String className = getClassNameFromSourceName(sourceName);
			ClassMeta classMeta =classMetaModel.getClassMeta(className);
			dateFlag = "DATE".equals(classMeta.getClassKeys().get(keyIndex).getDataType());
		}
		return dateFlag;
	}
	
	/*
	 * Initialise from list of mappings.
	 */
	public void init(List<IMapping> mappings) throws WorkbookException
	{
		// Only ISourceMapping entries feed the metadata; other mappings are skipped.
		for (int i = 0; i < mappings.size(); i++)
		{
			if (mappings.get(i) instanceof ISourceMapping)
			{
				ISourceMapping sourceMapping = (ISourceMapping)mappings.get(i);
				String className = getClassNameFromSourceName(sourceMapping.getSourceName());
				String sqlSyntax = getSqlSyntaxFromSourceName(sourceMapping.getSourceName());
				classMetaModel.registerSource(className,sqlSyntax);
			}
		}
		try 
		{
			// Both checked failures are wrapped in WorkbookException with the cause kept.
			classMetaModel.initialise();
		} 
		catch (SQLException e) 
		{
			throw new WorkbookException("Failed to initialise meta-data. ", e);
		} 
		catch (NamingException e)
		{
			throw new WorkbookException("Failed to initialise meta-data. ", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.bs.xls.common.IDataAccessHandler#validate(com.ec.frmw.bs.xls.common.IMapping)
	 */
	public String validate(IMapping mapping) throws WorkbookException
	{
		// Only multi-key mappings are checked; null means no error.
		if (mapping instanceof IMultiKeyMapping)
			return validate((IMultiKeyMapping)mapping);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.bs.xls.common.IDataAccessHandler#processReadMappings(java.util.List)
	 */
	public void processReadMappings(List<IMapping> readMappings) throws WorkbookException
	{
		if (readMappings.isEmpty()) {
			log.info("No input mappings to process.");
		    return;
		}
		
		log.info("Group mappings by class name.");
		
		// These maps are local to one call, and classMetaByClassName here holds only the classes
		// named by the given mappings.
		Map<String,ClassMeta> classMetaByClassName = new HashMap<String,ClassMeta>();
		Map<String,List<ReadMapping>> readMappingsByClassName = new HashMap<String,List<ReadMapping>>();
		Map<String,String> classNameBySourceName = new HashMap<String,String>();
		Map<String,String> sqlSyntaxBySourceName = new HashMap<String,String>();
		for (int i=0; i<readMappings.size(); i++)
		{
			// Every entry is cast to ReadMapping, so the list may hold only that type; entries
			// without a source name are left unfilled.
			ReadMapping mapping = (ReadMapping)readMappings.get(i);
			String sourceName = mapping.getSourceName();			
			if (sourceName!=null) 
			{
				String className = getClassNameFromSourceName(sourceName);
				String sqlSyntax = getSqlSyntaxFromSourceName(sourceName); 
				classNameBySourceName.put(sourceName, className);
				sqlSyntaxBySourceName.put(sourceName, sqlSyntax);
				classMetaByClassName.put(className, classMetaModel.getClassMeta(className));
				if (!readMappingsByClassName.containsKey(className)) readMappingsByClassName.put(className,new ArrayList<ReadMapping>());
				readMappingsByClassName.get(className).add(mapping);
				if (log.isDebugEnabled()) log.debug(className + " --> " + mapping);
			}
		}

		// Empty when every mapping lacked a source name.
		Set<String> classNames = classMetaByClassName.keySet();
		if (classNames.isEmpty()) {
			log.info("No input mappings to process.");
		    return;
		}
		
		Iterator<String> classIter = classNames.iterator();
		while (classIter.hasNext()) {
			String className = classIter.next();
			
			ClassMeta classMeta = classMetaByClassName.get(className);
			// One select statement is built per class and run once per distinct key, on a
			// connection opened and closed for that class.
			String sql = classMeta.buildSelectStatement(false, false);
			if (log.isDebugEnabled()) log.debug("Process mappings for class '" + className + "'. SQL: " + sql);
			
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				conn = ConnectionFactory.getConnection();
				stmt = conn.prepareStatement(sql);
				
				List<ReadMapping> readMappingsForClass = readMappingsByClassName.get(className);
				
			    Map<String,List<ReadMapping>> readMappingsByConcatKey = new HashMap<String,List<ReadMapping>>();
			    Map<String,Set<String>> attributesByConcatKey = new HashMap<String,Set<String>>();
			    
			    for (int i=0; i<readMappingsForClass.size(); i++)
			    {
			    	ReadMapping mapping = readMappingsForClass.get(i);
					// Mappings with equal key values, joined with "$" by MappingHelper, share one
					// record, and attributesByConcatKey collects the columns to read from it.
					String concatKey = MappingHelper.concat("$", mapping.getKeyValues());
					if (!readMappingsByConcatKey.containsKey(concatKey)) {
						readMappingsByConcatKey.put(concatKey, new ArrayList<ReadMapping>());	
						attributesByConcatKey.put(concatKey,new HashSet<String>());
					}
					readMappingsByConcatKey.get(concatKey).add(mapping);
					attributesByConcatKey.get(concatKey).add(sqlSyntaxBySourceName.get(mapping.getSourceName()));
					if (log.isDebugEnabled()) log.debug("Record Key: " + concatKey + ", " + mapping);
			    }
			    
				Set<String> concatKeys = readMappingsByConcatKey.keySet();
				Iterator<String> it = concatKeys.iterator();
				while (it.hasNext()) {
					
					String concatKey = it.next();
					List<ReadMapping> recordMappings = readMappingsByConcatKey.get(concatKey);
					Set<String> attrNames = attributesByConcatKey.get(concatKey);
					// Parameters come from the first mapping only, which works because every
					// mapping in the group has the same key values.
					List<String> params = classMeta.getSelectStatementParameters(recordMappings.get(0));

					for (int p=0; p<params.size();p++) stmt.setString(p+1, params.get(p));
					rs = stmt.executeQuery();

					// Only the first row is used; when there is no row, every collected value is
					// null.
					boolean found = rs.next();
					int status = 1;
					
					// Build map of values by attribute name.
					Map<String,String> valueByName = new HashMap<String,String>();
					Iterator<String> attrNameIter = attrNames.iterator();
					while (attrNameIter.hasNext()) {
						String attrName = attrNameIter.next();
						String attrValue = found ? rs.getString(attrName) : null; 
						valueByName.put(attrName,attrValue);
					}

					// Status is always 1; a missing record is signalled by null values and the
					// message "Record not found.", and the data type comes from the attribute
					// metadata loaded in init.
					for (int m=0; m<recordMappings.size(); m++) {
						ReadMapping mapping = recordMappings.get(m); 
						String sqlSyntax = getSqlSyntaxFromSourceName(mapping.getSourceName());
						String dataType = classMeta.getNamedAttribute(sqlSyntax).getDataType();
						String value = valueByName.get(sqlSyntax);
						mapping.setTransferData(value,dataType,status,found ? null : "Record not found.");
					}

					// Closed for each key so the next execution starts fresh and the finally block
					// does not close it twice.
					rs.close();
					rs = null;				
				}
			}
			catch (SQLException e) {
				// Any failure stops the whole read, so classes not yet processed are not queried.
				throw new WorkbookException("Failed to populate workbook with data. " + e.getMessage(),e);	
			} catch (NamingException e) {
				throw new WorkbookException("Failed to populate workbook with data. " + e.getMessage(),e);	
			} catch (ParseException e) {
				throw new WorkbookException("Failed to populate workbook with data. " + e.getMessage(),e);	
			}
			finally {
				ConnectionFactory.cleanUp(conn,stmt,rs);
			}		
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ec.frmw.bs.xls.common.IDataAccessHandler#processWriteMappings(java.util.List)
	 */
	public void processWriteMappings(List<IMapping> writeMappings) throws WorkbookException
	{		
		// An empty list passes; any write mapping fails the run, with the count in the message.
		if (!writeMappings.isEmpty()) {
			throw new WorkbookException("Write mappings not supported (" + writeMappings.size() + " write mappings found).");	
		}
	}
	
	public String getAttributeValue(String name) throws WorkbookException
	{
		// No named values are supplied; every lookup returns null.
		return null;
	}

	/**
	 * Everything after the first dot: "WELL.OIL_VOL" gives "OIL_VOL", and a name without a dot is
	 * returned whole.
	 */
	private static String getSqlSyntaxFromSourceName(String sourceName) {
		return sourceName.substring(sourceName.indexOf('.')+1);
	}

	/**
	 * Everything before the first dot; a name without a dot throws, since indexOf returns -1.
	 */
	private static String getClassNameFromSourceName(String sourceName) {
		return sourceName.substring(0,sourceName.indexOf('.'));
	}

	/*
	 * Maps the class time scope code to the code used by the workbook.
	 */
	private String getTimeScopeCode(IMultiKeyMapping mapping) {
		// NONE is returned when the mapping has no source name.
		String timeScopeCode = "NONE";
		String sourceName = mapping.getSourceName();
		if (sourceName!=null)
		{
			String className = getClassNameFromSourceName(sourceName);
			ClassMeta classMeta = classMetaModel.getClassMeta(className);
			timeScopeCode = classMeta.getTimeScopeCode();
			// Example: 1HR becomes 1H, SAMPLE becomes 1M, and VERSIONED and NONE become DAY; EVENT
			// and any other code pass through unchanged.
			if ("1HR".equals(timeScopeCode)) timeScopeCode = "1H";
			else if ("2HR".equals(timeScopeCode)) timeScopeCode = "2H";
			else if ("SAMPLE".equals(timeScopeCode)) timeScopeCode = "1M";
			else if ("EVENT".equals(timeScopeCode)) timeScopeCode = "EVENT";
			else if ("VERSIONED".equals(timeScopeCode)) timeScopeCode = "DAY";
			else if ("NONE".equals(timeScopeCode)) timeScopeCode = "DAY";
		}
		return timeScopeCode;
	}
	
	/**
	 * Returns an error text or null, checking first that the class is known, then that the
	 * attribute is known, then the key rules.
	 */
	private String validate(IMultiKeyMapping mapping) throws WorkbookException
	{
		String errMsg = null;
		
		String sourceName = mapping.getSourceName();
		if (sourceName != null) 
		{
			String className = getClassNameFromSourceName(sourceName);
			String sqlSyntax = getSqlSyntaxFromSourceName(sourceName);
			
			ClassMeta classMeta = classMetaModel.getClassMeta(className);
			if (classMeta == null) 
				errMsg = "Row " + mapping.getRowNumber() + ": " + mapping.getSourceName() + "; Unknown class name in cell " + mapping.getCellName(4);
			else if (classMeta.getNamedAttribute(sqlSyntax)==null)
				errMsg = "Row " + mapping.getRowNumber() + ": " + mapping.getSourceName() + "; Unknown class attribute name in cell " + mapping.getCellName(4);
			else 
			{
				String timeScopeCode = classMeta.getTimeScopeCode();
				List<ClassAttributeMeta> keys = classMeta.getClassKeys();
				List<ClassAttributeMeta> dateKeys = classMeta.getClassKeysWithDataType("DATE");
				
				if (keys.size()>mapping.getKeyValues().size())
					errMsg = "Row " + mapping.getRowNumber() + ": " + mapping.getSourceName() + "; Unknown class and/or attribute name in cell " + mapping.getCellName(4);				
				
				// The class needs keys and at most one DATE key, and with a DATE key its time
				// scope may not be 1HR, 2HR, WEEK or QTR; fewer key values than keys is an error,
				// while extra values are only logged.
				if (keys.isEmpty()) 
					errMsg = "Row " + mapping.getRowNumber() + ": No keys found for class " + className + ".";
				else if (dateKeys.size()>1) 
					errMsg = "Row " + mapping.getRowNumber() + ": Access to class " + className + " is not supported (the class has multiple DATE keys).";
				else if (!dateKeys.isEmpty() && ("1HR".equals(timeScopeCode) || "2HR".equals(timeScopeCode) || "WEEK".equals(timeScopeCode) || "QTR".equals(timeScopeCode))) {
					errMsg = "Row " + mapping.getRowNumber() + ": Cannot access class " + className + " (time scope code " + timeScopeCode + " is not supported).";					
				}
				else if (mapping.getKeyValues().size()<keys.size())
					errMsg = "Row " + mapping.getRowNumber() + ": Invalid number of key values for class " + className + " (got " + mapping.getKeyValues().size() + ", expected " + keys.size() + ").";
				else if (mapping.getKeyValues().size()>keys.size())
					log.info("Row " + mapping.getRowNumber() + ": Too many key values for class " + className + " (got " + mapping.getKeyValues().size() + ", expected " + keys.size() + ".");
			}
		}
		
		return errMsg;		
	}

}
