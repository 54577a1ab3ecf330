/*
 * Reads the report set definitions for one context from the database, along with their filter
 * conditions and operand combinations, and then builds named sets on demand as ordered lists of
 * objects and their keys. init must run first: it checks the required parameters, builds the
 * object cache for the execution period and fills setDefinitionBySetName, which both public
 * getters depend on. Evaluation is lazy and remembered through each definition's isEvaluated flag.
 * It recurses into base and operand sets, so their lists are in objectsBySetName before a set that
 * uses them is built. Object sets come from ObjectCache, and date sets come from DaytimeHelper
 * wrapped as Daytime elements.
 */
package com.ec.frmw.report.xls;

import com.ec.eccore.util.date.DaytimeException;
import com.ec.eccore.util.date.DaytimeHelper;
import com.ec.eccore.util.date.IDaytime;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.bs.xls.common.IParameterHandler;
import com.ec.frmw.bs.xls.common.ISetCache;
import com.ec.frmw.bs.xls.common.WorkbookException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class responsible for evaluating Excel worksheet data set
 * definitions.  Data sets are used to do sorting and filtering of
 * elements on which a formula definition is applied for generating a
 * report sheet.  
 *
 * <p>A data set definition is a rule based way of specifying a set of
 * objects.  A report sheet generated with a set will contain elements
 * representing the objects that match the set rules.
 *
 * <p>To evaluate set definitions, the set definitions are read from
 * the database and a list of set elements (identifiable by their key)
 * that correspond to the definition is returned.  
 *
 * <p>The set evaluation is done in the following sequence:
 * <ol>
 * <li>Read all set definitions from 'dv_rept_set'.</li>
 * <li>Read all the set conditions (attributes and constants or
 * parameters) from 'dv_rept_set_condition'.</li> 
 * <li>Read all set combinations from
 * 'dv_rept_set_combination'.</li> 
 * <li>On request, evaluate a set by applying its set conditions in the
 * sequence specified in the 'seq_no' column, or by combining its
 * operand sets.</li>
 * </ol>
 */
public class SetCache implements ISetCache {

  /*
   * Reserved keywords used in set cache
   * 
   */
  public static class SetType {
    /**
     * Set type values read from rept_set_type; evaluateSetDefinition picks its branch by these,
     * and a FILTERED_SET or COMBINED_SET must name an existing base set or init fails.
     */
    public static final String DB_OBJECT_TYPE  = "DB_OBJECT_TYPE";
    public static final String FILTERED_SET  = "FILTERED_SET";
    public static final String COMBINED_SET  = "COMBINED_SET";
    public static final String DAYTIME_SET = "DAYTIME_SET";
  }

  /**
   * Operators for a COMBINED_SET, applied starting from the base set: UNION appends operand lists,
   * INTERSECT keeps only elements also found in each operand, MINUS removes elements found in any
   * operand.
   */
  public static class SetOperator {
    public static final String UNION = "UNION";
    public static final String INTERSECT = "INTERSECT";
	public static final String MINUS = "MINUS";
  }
  
  /**
   * How the conditions of a filtered or object-type set are joined: ALL needs every condition
   * true, ONE needs at least one.
   */
  public static class LogicalOperator {
    public static final String ALL = "ALL";
    public static final String ONE = "ONE";
  }
  
  /**
   * Values of rept_set_cond_operator; evaluateSetCondition maps each to a string comparison and
   * rejects any other value.
   */
  public static class ComparisonOperator {
    public static final String EQUALS           = "EQUALS";
    public static final String GREATER_THAN     = "GREATER_THAN";
    public static final String GREATER_THAN_EQUALS = "GREATER_THAN_EQUALS";
    public static final String LESS_THAN        = "LESS_THAN";
    public static final String LESS_THAN_EQUALS = "LESS_THAN_EQUALS";
    public static final String NOT_EQUALS       = "NOT_EQUALS";
  }
  

  /**
   * Says whether rept_set_cond_value holds the literal to compare against or the name of an input
   * parameter whose value is used instead.
   */
  public static class OperandType {
    public static final String CONSTANT  = "CONSTANT";
    public static final String PARAMETER = "PARAMETER";
  }
  
  /**
   * Sort directions; the REPT_SET query turns a null sort order into ANY, which matches neither,
   * so such sets keep the order their branch produced.
   */
  public static class SortOrder {
    public static final String ASC = "ASC";
    public static final String DESC = "DESC";
  }
  
  /*
   * Constants used in queries for loading data/creating objects
   * 
   */   
  private static class Query {
    /**
     * Two bind variables: the execution daytime as text in yyyy-mm-ddThh24:mi:ss form, parsed with
     * the quoted T, then the context object id. hour_offset is computed by a database function
     * from the set's production day and that daytime.
     */
    public static final String REPT_SET = 
        "select s.rept_object_type_code,s.name,s.rept_set_type,Nvl(s.rept_set_sort_order,'ANY') as order_type,s.sort_by_sql_syntax,s.rept_set_operator,s.base_rept_set_name \n" + 
        ",      s.set_time_scope_code,s.element_time_scope_code, ecdp_date_time.getProductionDayOffset(s.production_day_id,to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')) as hour_offset \n" + 
        "from   dv_rept_object_type o \n" +
        ",      dv_rept_set s \n" +
        "where  s.object_id = o.object_id \n" +
        "and    s.rept_object_type_code = o.object_type_code \n" +
        "and    o.object_id = ? ";

    /**
     * Rows are ordered by seq_no, so each set's conditions are appended to its list in sequence
     * order; only sets whose object type belongs to the context are returned.
     */
    public static String REPT_SET_CONDITION = 
        "select s.rept_object_type_code, c.name, c.seq_no, c.rept_obj_attr_sql_syntax, c.rept_set_cond_operator, c.rept_set_cond_type, c.rept_set_cond_value \n" + 
        "from   dv_rept_object_type o \n" +
        ",      dv_rept_set s \n" +
        ",      dv_rept_set_condition c \n" +
        "where  o.object_id = s.object_id \n" +
        "and    s.rept_object_type_code = o.object_type_code \n" +
        "and    s.object_id = c.object_id \n" +
        "and    s.name = c.name \n" +
        "and    o.object_id = ? \n" +
        "order by c.seq_no asc ";

    /**
     * Ordered by seq_no so operand sets are applied to a COMBINED_SET in that order, which fixes
     * the element order a UNION produces.
     */
    public static String REPT_SET_COMBINATION = 
        "select s.rept_object_type_code, c.name, c.seq_no, c.op_rept_set_name \n" + 
        "from   dv_rept_object_type o \n" +
        ",      dv_rept_set s \n" +
        ",      dv_rept_set_combination c \n" +
        "where  o.object_id = s.object_id \n" +
        "and    s.rept_object_type_code = o.object_type_code \n" +
        "and    s.object_id = c.object_id \n" +
        "and    s.name = c.name \n" +
        "and    o.object_id = ? \n" +
        "order by c.seq_no asc ";
  }

  /*
   * Set object comparator (sorting)
   * 
   */ 
  protected static class SetObjectComparator implements Comparator<IObject> {
    
    /**
     * Attribute whose value decides the order; taken from the set's sort_by_sql_syntax.
     */
    protected String attrName = null;
    
    public SetObjectComparator(String attrName) {
      this.attrName = attrName;
    }

    /**
     * Null or empty values sort before any value, and two empty values are equal. NUMBER and
     * INTEGER attributes compare as BigDecimal, so 9 sorts before 10; other types compare as text,
     * where "10" sorts before "9". The type is read from the first object only, so both objects
     * are expected to share a type. A non-numeric text in a numeric attribute makes BigDecimal
     * throw NumberFormatException.
     */
    public int compare(IObject o1, IObject o2) {

      // Get the attribute definition for the value to be evaluated.
      String attrType = o1.getAttributeType(attrName);
      String attr1Str = o1.getAttributeValue(attrName);
      String attr2Str = o2.getAttributeValue(attrName);    

      // Numeric values.
      if ("NUMBER".equals(attrType) || "INTEGER".equals(attrType) ) {        
        BigDecimal attr1Num = StringUtils.isEmpty(attr1Str) ? null : new BigDecimal(attr1Str);
        BigDecimal attr2Num = StringUtils.isEmpty(attr2Str) ? null : new BigDecimal(attr2Str);        

        return ( attr1Num == null ? (attr2Num == null ? 0 : -1 ) : ( attr2Num == null ? 1 : attr1Num.compareTo(attr2Num )));
      } else {
        // Default ... compare as strings
        return ( StringUtils.isEmpty(attr1Str) ? ( StringUtils.isEmpty(attr2Str) ? 0 : -1 ) : 
                   ( StringUtils.isEmpty(attr2Str) ? 1 : attr1Str.compareTo(attr2Str) ) );
      }
    }
  }

  /*
   * Structure to hold set definition attributes
   * 
   */ 
  protected static class ReptSet {
    /**
     * Fields below baseSetName's group come from one REPT_SET row; the rest are filled during
     * evaluation or from the other two queries.
     */
    public String objectTypeCode;      
    public String setName;
    public String setType;
    public String orderType;
    public String orderBy;
    public String setOperator;
    public String baseSetName;

    /**
     * Set once evaluateSetDefinition has stored this set's elements and keys; later calls return
     * at once.
     */
    public boolean isEvaluated = false;
    /**
     * Inherited from the base set for FILTERED_SET and COMBINED_SET, taken from the object cache
     * for DB_OBJECT_TYPE, and DATE for DAYTIME_SET.
     */
    public String dataType;
    public String timeScopeCodeSet;
    public String timeScopeCodeElements;
    /**
     * Read from hour_offset with getInt, which yields 0 when the column is null.
     */
    public int    productionDayOffset;

    /**
     * Filled by init from REPT_SET_CONDITION rows in seq_no order.
     */
    public List<ReptSetCondition> setConditions = new ArrayList<ReptSetCondition>();
    /**
     * Filled by init from REPT_SET_COMBINATION rows; used only when the set is a COMBINED_SET.
     */
    public List<ReptSetCombination> setOperands = new ArrayList<ReptSetCombination>();

    public String asString() {
      return "Rept_Set:  objectTypeCode=" + this.objectTypeCode + ", setName=" + this.setName
          + ", setType=" + this.setType + ", orderType=" + this.orderType + ", orderBy=" + this.orderBy
          + ", setOperator=" + this.setOperator + ", baseSetName=" + this.baseSetName
          + ", timeScopeCodeSet=" + this.timeScopeCodeSet + ", timeScopeCodeElements=" + this.timeScopeCodeElements 
          + ", productionDayOffset=" + this.productionDayOffset ;
    }
  }

  /*
   * Structure to hold set condition attributes
   * 
   */ 
  protected static class ReptSetCondition {
    public String  objectTypeCode;
    public String  setName;
    /**
     * Read with getInt, so a null seq_no becomes 0.
     */
    public Integer seqNo;
    /**
     * Attribute compared for each object; checked against the object type in init and against each
     * object in evaluateSetCondition.
     */
    public String  attrName;
    public String  setCondOperator;
    public String  setCondOperandType;
    /**
     * The literal for CONSTANT, or the parameter name for PARAMETER.
     */
    public String  setCondOperandValue;

    public String asString() {
      return "Rept_Set_Condition:  objectTypeCode=" + objectTypeCode + ", setName=" + setName 
          + ", seqNo=" + seqNo + ", attrName=" + attrName + ", setCondOperator=" + setCondOperator
          + ", setCondOperandType=" + setCondOperandType + ", setCondOperandValue=" + setCondOperandValue;
    }
  }

  /*
   * Structure to hold set combination attributes
   * 
   */ 
  protected static class ReptSetCombination {
    public String  objectTypeCode;
    public String  setName;
    public Integer seqNo;
    /**
     * Name of a set whose elements are combined into the set named by setName.
     */
    public String  operandSetName;

    public String asString() {
      return "Rept_Set_Combination:  objectTypeCode=" + objectTypeCode + ", setName=" + setName 
          + ", seqNo=" + seqNo + ", opSetName=" + operandSetName;
    }
  }

  /**
   * Wraps one IDaytime of a DAYTIME_SET as a set element. It defines no attributes, so any
   * condition applied to it fails in evaluateSetCondition and the sort comparator sees all such
   * elements as equal; its key is the daytime's own text form.
   */
  protected static class Daytime implements IObject {
    IDaytime daytime = null;

    public Daytime(IDaytime daytime) {
      this.daytime = daytime;
    }    
    
    public String getAttributeValue(String attrName) {
      return null;
    }
    public String getAttributeType(String attrName) {
      return "DATE";
    }
    public String getDataType() {
      return "DATE";
    }
    public String getKey() {
      return daytime.asString();
    }
    public String getObjectTypeCode() {
      return "DAYTIME";
    }
    public boolean isAttributeDefined(String attrName) {
      return false;
    }
    public String asString() {
      return daytime.asString();
    }
  }
  
  /*
   * Fields.
   * 
   */ 
  protected final Logger log = Logger.getLogger(this.getClass());  //Logging
  /**
   * Definitions keyed by set name; a repeated name in the query result replaces the earlier row.
   */
  protected Map<String, ReptSet> setDefinitionBySetName = new HashMap<String, ReptSet>();    
  /**
   * Evaluated elements per set name, filled only by evaluateSetDefinition.
   */
  protected Map<String, List<IObject>> objectsBySetName = new HashMap<String, List<IObject>>();
  /**
   * Element keys per set name, in the same order as objectsBySetName; this is what getNamedSet
   * returns.
   */
  protected Map<String, List<String>> setKeysBySetName = new HashMap<String, List<String>>();
  /**
   * Created on the first init and reused by later calls.
   */
  protected ObjectCache objectCache = null;
  /**
   * Copy of the handler's parameters, used for PARAMETER conditions and for the daytime of a
   * DAYTIME_SET.
   */
  protected Map<String, String> parameterValueByName = null;
  /**
   * Shared by init and DAYTIME_SET evaluation; init calls its init before any other use.
   */
  protected DaytimeHelper daytimeHelper = new DaytimeHelper();
  
  
  /**
   * Loads everything the getters need, in a fixed order: required parameters, DaytimeHelper, the
   * object cache, then set definitions, conditions and combinations. Definitions must be loaded
   * first because conditions and combinations are attached to them by name and rejected if the
   * name is unknown. Any missing parameter, database failure, or unknown object type, attribute or
   * set name stops the load with a WorkbookException.
   */
  public void init(IParameterHandler parameterHandler) throws WorkbookException {
    // Validate mandatory input-parameters
    
    // Context_id must be defined.
    String contextId = parameterHandler.getParameterValue("context_id");
    if (contextId == null) {
      throw new WorkbookException("Missing value for parameter 'context_id'. This parameter is required for set evaluation.");
    }
    
    // Execution date must be defined.
    String executionDate = parameterHandler.getParameterValue("daytime");
    if (executionDate == null) {
      throw new WorkbookException("Missing value for parameter 'daytime'. This parameter is required for set evaluation.");
    }

    // Copy input parameters to local map.
    parameterValueByName = new HashMap<String, String>(parameterHandler.getParameters());
    
    // Initialise the DaytimeHelper data structures.
    try {
       // Must run before createDaytime and getRelativeDaytime below, which use the same helper.
       daytimeHelper.init();
    } catch (SQLException e) {
      throw new WorkbookException("Failed to initialise DaytimeHelper.", e);
    } catch (NamingException e) {
      throw new WorkbookException("Failed to initialise DaytimeHelper.", e);
    }
    // Only the first init builds the object cache. Its objects cover the span from the execution
    // daytime, in the handler's time scope, to the daytime one step later as given by
    // getRelativeDaytime.
    if(objectCache == null) {
      IDaytime daytime = null;
      IDaytime endDaytime = null;
      try {
        daytime = daytimeHelper.createDaytime(executionDate,parameterHandler.getTimeScopeCode());
        endDaytime = daytimeHelper.getRelativeDaytime(daytime, 1);
      } catch (DaytimeException e) {
        throw new WorkbookException("Invalid input parameters.",e);
      }

      String objectStartDate = daytime.getIsoDaytime();
      String objectEndDate = endDaytime.getIsoDaytime();
      objectCache = new ObjectCache(contextId, objectStartDate, objectEndDate, parameterHandler.getParameters());
      objectCache.initialise();
    }
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int recordCount = 0;    
    long startMillis = -1, stopMillis = -1;
    
    ///
    /// Read set definitions ...
    ///
    recordCount = 0;
    startMillis = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("Read rept_sets for context '" + objectCache.contextId + "', daytime='" + executionDate + "': " + Query.REPT_SET);
    }
    try {
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(Query.REPT_SET);
      // Bind order follows the REPT_SET text: execution daytime first, context id second.
      stmt.setString(1, executionDate);
      stmt.setString(2, objectCache.contextId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        recordCount++;
        
        // Create a new setDefinition.
        ReptSet setDefinition = new ReptSet();        
        setDefinition.objectTypeCode = rs.getString("rept_object_type_code");
        setDefinition.setName = rs.getString("name");
        setDefinition.setType = rs.getString("rept_set_type");
        setDefinition.orderType = rs.getString("order_type");
        setDefinition.orderBy = rs.getString("sort_by_sql_syntax");
        setDefinition.setOperator = rs.getString("rept_set_operator");
        setDefinition.baseSetName = rs.getString("base_rept_set_name");  
        setDefinition.timeScopeCodeSet = rs.getString("set_time_scope_code");
        setDefinition.timeScopeCodeElements = rs.getString("element_time_scope_code");
        // hour_offset depends on the execution daytime bound above, so the offset is fixed for the
        // whole life of this definition.
        setDefinition.productionDayOffset = rs.getInt("hour_offset");
        if (log.isDebugEnabled()) {
          log.debug(setDefinition.asString());
        }
        
        // Validate set attributes
        
        // Check objectType
        if (!objectCache.isValidObjectType(setDefinition.objectTypeCode)) {
          // Rejects the whole load if a definition names an object type the object cache does not
          // know.
          throw new WorkbookException("Unknown object type '" + setDefinition.objectTypeCode + "' encountered for set '" + setDefinition.setName + "'.");
        }
        
        // Check sort attribute.
        if (setDefinition.orderBy != null && !objectCache.isValidObjectTypeAttribute(setDefinition.objectTypeCode, setDefinition.orderBy)) {
          // A sort attribute is optional; when given, it must exist on the set's object type,
          // since the comparator reads it from every element.
          throw new WorkbookException("Unknown attribute '" + setDefinition.orderBy + "' object type '" +setDefinition.objectTypeCode + "' encountered for set '" + setDefinition.setName + "'.");
        }

        // Save the set definition.
        setDefinitionBySetName.put(setDefinition.setName, setDefinition);        
      }
    } catch (SQLException e) {
      throw new WorkbookException("Failed  to read set definitions", e);
    } catch (NamingException e) {
      throw new WorkbookException("Failed  to read set definitions", e);
    } finally {
      // Clean up ...
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " rept_set records read in " + (stopMillis - startMillis) + "ms.");

    // Validation ...
    // Verify that every FILTERED_SET or COMBINED_SET has a baseSetName that refers to an existing set.   
    Set<String> setNames = setDefinitionBySetName.keySet();
    // Checked only after all rows are read, because a base set may come later in the result than
    // the set that refers to it.
    Iterator<String> setNameIter = setNames.iterator();
    while (setNameIter.hasNext()) {
      String setName = setNameIter.next();
      ReptSet setDefinition = setDefinitionBySetName.get(setName);      
      if (SetType.FILTERED_SET.equals(setDefinition.setType) || SetType.COMBINED_SET.equals(setDefinition.setType)) {
        if (setDefinition.baseSetName == null || !setDefinitionBySetName.containsKey(setDefinition.baseSetName)) {
          throw new WorkbookException("Invalid setOperand value for " + setDefinition);
        }
      }
    }

    ///
    /// Read set conditions ...
    /// 
    startMillis = System.currentTimeMillis();
    recordCount = 0;    
    if (log.isDebugEnabled()) {
      log.debug("Read rept_set_conditions for context '" + objectCache.contextId + "': " + Query.REPT_SET_CONDITION);
    }
    try {
      // The variables from the previous query are reused; its finally block has already released
      // them.
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(Query.REPT_SET_CONDITION);
      stmt.setString(1, objectCache.contextId);
      rs = stmt.executeQuery();
      ReptSetCondition setCondition;
      while (rs.next()) {
        recordCount++;
        
        // Create a new set condition
        setCondition = new ReptSetCondition();
        setCondition.objectTypeCode = rs.getString("rept_object_type_code");
        setCondition.setName = rs.getString("name");
        setCondition.seqNo = rs.getInt("seq_no");
        setCondition.attrName = rs.getString("rept_obj_attr_sql_syntax");
        setCondition.setCondOperator = rs.getString("rept_set_cond_operator");
        setCondition.setCondOperandType = rs.getString("rept_set_cond_type");
        setCondition.setCondOperandValue = rs.getString("rept_set_cond_value");  
        if (log.isDebugEnabled()) {
          log.debug(setCondition.asString());
        }
        
        // Validate the set condition
        if (!setDefinitionBySetName.containsKey(setCondition.setName)) {
          // A condition row is attached to its definition by name, which must have been loaded by
          // the definitions query.
          throw new WorkbookException("Invalid setName value for " + setCondition);
        }
        ReptSet setDefinition = setDefinitionBySetName.get(setCondition.setName);
        if (!objectCache.isValidObjectType(setCondition.objectTypeCode)) {
          throw new WorkbookException("Unknown object type '" + setCondition.objectTypeCode + "' encountered  for set '" + setCondition.setName + "'.");        
        }                
        
        // A null attribute name passes this check and reaches isAttributeDefined only when the set
        // is evaluated.
        if (setCondition.attrName != null && !objectCache.isValidObjectTypeAttribute(setCondition.objectTypeCode, setCondition.attrName)) {
          throw new WorkbookException("Unknown attribute '" + setCondition.attrName + "' object type '" + setCondition.objectTypeCode + "' encountered for set '" + setCondition.setName + "'.");
        }
        
        // Add set condition to the corresponding set.
        setDefinition.setConditions.add(setCondition);
      }

    } catch (SQLException e) {
      throw new WorkbookException("Failed to read rept_set_conditions", e);
    } catch (NamingException e) {
      throw new WorkbookException("Failed to read rept_set_conditions", e);
    } finally {
      // Clean up ...
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " rept_set_condition records read in " + (stopMillis - startMillis) + "ms.");
    
    ///
    /// Read set combinations ...
    /// 
    startMillis = System.currentTimeMillis();
    recordCount = 0;    
    
    startMillis = System.currentTimeMillis();
    recordCount = 0;    
    if (log.isDebugEnabled()) {
      log.debug("Read rept_set_combinations context '" + objectCache.contextId + "': " + Query.REPT_SET_COMBINATION);
    }
    try {
      conn = ConnectionFactory.getConnection();
      stmt = conn.prepareStatement(Query.REPT_SET_COMBINATION);
      stmt.setString(1, objectCache.contextId);
      rs = stmt.executeQuery();
      ReptSetCombination setOperand;
      while (rs.next()) {
        recordCount++;
        
        // Create a new set operand.
        setOperand = new ReptSetCombination();
        setOperand.objectTypeCode = rs.getString("rept_object_type_code");
        setOperand.setName = rs.getString("name");
        setOperand.seqNo = rs.getInt("seq_no");
        setOperand.operandSetName = rs.getString("op_rept_set_name");        
        if (log.isDebugEnabled()) {
          log.debug(setOperand.asString());
        }
        
        // Validate the setOperand 
        if (!setDefinitionBySetName.containsKey(setOperand.setName)) {
          throw new WorkbookException("Invalid setName '" + setOperand.setName + "'.");
        }
        ReptSet setDefinition = setDefinitionBySetName.get(setOperand.setName);
        if (!objectCache.isValidObjectType(setOperand.objectTypeCode)) {
          throw new WorkbookException("Unknown object type '" + setOperand.objectTypeCode + "' encountered in " + setOperand );
        }
        // Operand sets must be defined in the same context; since all definitions were loaded
        // first, their row order does not matter.
        if (setOperand.operandSetName != null && !setDefinitionBySetName.containsKey(setOperand.operandSetName)) {
          throw new WorkbookException("Invalid opSetName value for " + setOperand);
        }

        // If the setOperand is valid, then add it to the relevant set. 
        setDefinition.setOperands.add(setOperand);
      }
    } catch (SQLException e) {
      throw new WorkbookException("Failed to read rept_set_combinations", e);
    } catch (NamingException e) {
      throw new WorkbookException("Failed to read rept_set_combinations", e);
    } finally {
      // Clean up ...
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
    stopMillis = System.currentTimeMillis();
    log.info(recordCount + " rept_set_combination records read in " + (stopMillis - startMillis) + "ms.");
    
    startMillis = System.currentTimeMillis();
    recordCount = 0;        
    
  }   
  
  /**
   * Tests one condition against one object. The left side is the object's attribute value, and the
   * right side is either the stored constant or the named input parameter. A null on either side
   * becomes an empty string, so EQUALS with a null attribute and an empty constant is true. The
   * other operators use String.compareTo, which compares character by character, so for "10"
   * against "9" GREATER_THAN is false. Unknown attributes, operand types or operators, or a
   * missing parameter, raise WorkbookException.
   */
  private boolean evaluateSetCondition(ReptSetCondition cond, IObject object) throws WorkbookException {
    String operand1 = null;        
    String operand2 = null;
    
    // Validate the attribute.
    if (!object.isAttributeDefined(cond.attrName)) {      
      // Checked on the object itself, so an object lacking the attribute stops the whole
      // evaluation rather than simply being left out.
      throw new WorkbookException("Unknown attribute " + cond.attrName + " for object type " + object.getObjectTypeCode() + ".");
    }
    
    // Get the value of the attribute to be evaluated.
    operand1 = object.getAttributeValue(cond.attrName);

    // Get the value to compare against it.
    if (OperandType.CONSTANT.equals(cond.setCondOperandType)) {
      operand2 = cond.setCondOperandValue;
    } else if (OperandType.PARAMETER.equals(cond.setCondOperandType)) {
      String paramName = cond.setCondOperandValue;
      // Uses containsKey rather than a null check, so a parameter that is present with a null
      // value is accepted and compared as an empty string.
      if (!parameterValueByName.containsKey(paramName)) {
        throw new WorkbookException("Failed to evaluate set " + cond.setName +". Missing value for parameter '" + paramName + "'.");
      }
      operand2 = parameterValueByName.get(paramName);
    } else {
      // Any operand type other than CONSTANT or PARAMETER, including null, is rejected.
      throw new WorkbookException("Unsupported set " + cond.setName +". Missing value for parameter 'daytime'.");
    }
    
    // Map null values to empty string for comparison.
    if (operand1 == null) operand1 = "";
    if (operand2 == null) operand2 = "";

    // Compare the two values
    if (ComparisonOperator.EQUALS.equals(cond.setCondOperator)){
      return (operand1 == operand2 || operand1.equals(operand2));
    } else if (ComparisonOperator.GREATER_THAN.equals(cond.setCondOperator)){
      return operand1.compareTo(operand2) > 0;
    } else if (ComparisonOperator.LESS_THAN.equals(cond.setCondOperator)){
      return operand1.compareTo(operand2) < 0;
    } else if (ComparisonOperator.GREATER_THAN_EQUALS.equals(cond.setCondOperator)){
      return operand1.compareTo(operand2) >= 0;
    } else if (ComparisonOperator.LESS_THAN_EQUALS.equals(cond.setCondOperator)){
      return operand1.compareTo(operand2) <= 0;
    }else if (ComparisonOperator.NOT_EQUALS.equals(cond.setCondOperator)){
      // For strings a zero compareTo means equal content, so this matches a negated EQUALS.
      return operand1.compareTo(operand2) != 0;
    }

    throw new WorkbookException("Unsupported comparison '" + cond.setCondOperator + "' operator used for '" + "' for set '" + cond.setName + "'. Missing value for parameter 'daytime'.");
  }

  // Evaluate a set definition - recursively evaluate any base sets.
  private void evaluateSetDefinition(ReptSet setDefinition) throws WorkbookException {

    // If the set has already been evaluated then exit.
    if (setDefinition.isEvaluated) {
      // A set shared by several parents, or requested again, is built only once and its stored
      // lists are reused.
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("Evaluating set " + setDefinition.setName + ".");
    }
    
    
    // Create a list of objects to contain the filtered object set.
    List<IObject> elements = null;

    // Each branch fills elements and dataType; sorting and storing then follow for every type. A
    // FILTERED_SET starts from its base set's list, which the recursive call has stored under the
    // base name.
    if (SetType.FILTERED_SET.equals(setDefinition.setType)) {

      // Evaluate base set.
      ReptSet superSet = setDefinitionBySetName.get(setDefinition.baseSetName);
      evaluateSetDefinition(superSet);

      setDefinition.dataType = superSet.dataType;

      // Create an empty list for containing the evaluated objects.
      elements = new ArrayList<IObject>();

      // Copied so filtering never changes the base set's stored list.
      List<IObject> superSetElements = new ArrayList<IObject>();
      superSetElements.addAll(objectsBySetName.get(superSet.setName));

      for (int e = 0; e < superSetElements.size(); e++) {
        IObject object = superSetElements.get(e);
        // The starting value decides the empty case: with ALL and no conditions every base element
        // is kept, and with ONE and no conditions none is. With any other operator the flag starts
        // false and stays false, so nothing is kept.
        boolean includeFlag = LogicalOperator.ALL.equals(setDefinition.setOperator);

        for (int i = 0; i < setDefinition.setConditions.size(); i++) {
          ReptSetCondition condition = setDefinition.setConditions.get(i);

          if(LogicalOperator.ALL.equals(setDefinition.setOperator)) {
            // The non-short-circuit & and | evaluate every condition for every element, so a
            // condition that throws still throws even when the result is already decided.
            includeFlag = includeFlag & evaluateSetCondition(condition, object);
          }
          else if(LogicalOperator.ONE.equals(setDefinition.setOperator)) {
            // true if at least one condition is true;
            includeFlag = includeFlag | evaluateSetCondition(condition, object);            
          } 
        }
        // If the include flag is still true after testing all conditions then add the object to the list. 
        if(includeFlag) {
          elements.add(object);
        }
      }
      
    } else if (SetType.COMBINED_SET.equals(setDefinition.setType)){
      // Evaluate base set.
      ReptSet initialSet = setDefinitionBySetName.get(setDefinition.baseSetName);
      // The base set and every operand set are evaluated before combining, so each lookup in
      // objectsBySetName below finds a list.
      evaluateSetDefinition(initialSet);

      setDefinition.dataType = initialSet.dataType;

      // Evaluate operand sets.
      for (int i = 0; i < setDefinition.setOperands.size(); i++) {
        ReptSet opSet = setDefinitionBySetName.get(setDefinition.setOperands.get(i).operandSetName);
        evaluateSetDefinition(opSet);
      }

      elements = new ArrayList<IObject>();      

      // Each operator starts from a fresh copy of the base list; an operator other than the three
      // leaves the set empty.
      if(SetOperator.UNION.equals(setDefinition.setOperator)) {
        elements.addAll(objectsBySetName.get(initialSet.setName));
        for (int i = 0; i < setDefinition.setOperands.size(); i++) {
          ReptSet opSet = setDefinitionBySetName.get(setDefinition.setOperands.get(i).operandSetName);
          // Concatenates in seq_no order without removing repeats, so an object in both base and
          // operand appears twice, and its key appears twice.
          elements.addAll(objectsBySetName.get(opSet.setName));    
        }
      } else if(SetOperator.INTERSECT.equals(setDefinition.setOperator)) {
        // retainAll and removeAll match elements by equals and keep base order. For example, base
        // [a,b,c] INTERSECT [c,a] gives [a,c], and base [a,b,c] MINUS [b] gives [a,c].
        elements.addAll(objectsBySetName.get(initialSet.setName));
        for (int i = 0; i < setDefinition.setOperands.size(); i++) {
          ReptSet opSet = setDefinitionBySetName.get(setDefinition.setOperands.get(i).operandSetName);
          elements.retainAll(objectsBySetName.get(opSet.setName));
        }
      } else if(SetOperator.MINUS.equals(setDefinition.setOperator)) {
        elements.addAll(objectsBySetName.get(initialSet.setName));
        for (int i = 0; i < setDefinition.setOperands.size(); i++) {
          ReptSet opSet = setDefinitionBySetName.get(setDefinition.setOperands.get(i).operandSetName);
          elements.removeAll(objectsBySetName.get(opSet.setName));
        }
      }
    } else if (SetType.DB_OBJECT_TYPE.equals(setDefinition.setType)) {

      // Create a list of objects to contain the filtered object set.
      Set<IObject> objectTypeSet = objectCache.getObjects(setDefinition.objectTypeCode);
      // Starts from all objects of the set's type held by the object cache; the copy lists them in
      // the Set's iteration order.
      List<IObject> superSetElements = new ArrayList<IObject>(objectTypeSet);

      // Create an empty list for containing the evaluated objects.
      elements = new ArrayList<IObject>();

      for (int e = 0; e < superSetElements.size(); e++) {
        IObject object = superSetElements.get(e);
        // Unlike FILTERED_SET, an object-type set with no conditions keeps every object whatever
        // its operator; with conditions it behaves as in the filtered branch.
        boolean includeFlag = setDefinition.setConditions.isEmpty() || LogicalOperator.ALL.equals(setDefinition.setOperator);

        for (int i = 0; i < setDefinition.setConditions.size(); i++) {
          ReptSetCondition condition = setDefinition.setConditions.get(i);

          if(LogicalOperator.ALL.equals(setDefinition.setOperator)) {
            includeFlag = includeFlag & evaluateSetCondition(condition, object);
          }
          else if(LogicalOperator.ONE.equals(setDefinition.setOperator)) {
            // true if at least one condition is true;
            includeFlag = includeFlag | evaluateSetCondition(condition, object);
          } 
        }
        // If the include flag is still true after testing all conditions then add the object to the list. 
        if(includeFlag) {
          elements.add(object);
        }
      }
      // The data type of an object-type set comes from the object cache for that type.
      setDefinition.dataType = objectCache.getDataType(setDefinition.objectTypeCode);
    } else if (SetType.DAYTIME_SET.equals(setDefinition.setType)) {
      // Get the execution daytime from system parameters
      String isoDaytime = parameterValueByName.get("daytime");      
      // init only rejects a null daytime, so blank text is caught here.
      if (isoDaytime == null || isoDaytime.trim().length() == 0) {
        // Throw exception if the start daytime is not defined.
        throw new WorkbookException("Failed to evaluate set " + setDefinition.setName + ". Missing value for parameter 'daytime'.");
      }

      setDefinition.dataType = "DATE";
      try {
        // The execution daytime is truncated to the set's time scope. It is then passed to
        // createDaytimeSet with the element time scope and the production day offset read in init,
        // and each resulting daytime becomes one element.
        isoDaytime = daytimeHelper.trunc(isoDaytime, setDefinition.timeScopeCodeSet);
        IDaytime daytime = daytimeHelper.createDaytime(isoDaytime,setDefinition.timeScopeCodeSet,false);
        List<IDaytime> daytimeSet= daytimeHelper.createDaytimeSet(daytime, setDefinition.timeScopeCodeElements, setDefinition.productionDayOffset);
        elements = new ArrayList<IObject>();
        for(int i=0; i<daytimeSet.size(); i++) {
          elements.add(new Daytime(daytimeSet.get(i)));
        }
      } catch (DaytimeException e) {
        throw new WorkbookException("Failed to create set " + setDefinition.setName + " (" + setDefinition + ")", e);
      }      
      
      
      
    }

    // DESC sorts ascending and then reverses, so empty values move to the end and equal elements
    // end in the reverse of their stable ascending order. Any other order value, such as ANY,
    // keeps the order the branch produced.
    if(SortOrder.ASC.equals(setDefinition.orderType)) {
      Collections.sort(elements,new SetObjectComparator(setDefinition.orderBy)); 
    } else if (SortOrder.DESC.equals(setDefinition.orderType)) {
      Collections.sort(elements,new SetObjectComparator(setDefinition.orderBy));  
      Collections.reverse(elements);
    }
    
    // Save the evaluated object set and its keys.
    objectsBySetName.put(setDefinition.setName, elements);  
    // Keys are taken in element order, so index i in the key list names the element at index i.
    List<String> keys = new ArrayList<String>();
    for(int i=0; i<elements.size(); i++) {
      keys.add(elements.get(i).getKey());
    }
    setKeysBySetName.put(setDefinition.setName, keys);

    // Set only after both maps hold the results, so an exception earlier leaves the set
    // unevaluated and a later call retries it.
    setDefinition.isEvaluated = true;

    // Per-element logging runs only at debug level, since it walks the whole list.
    if (log.isDebugEnabled()) {
      log.debug("Set " + setDefinition.setName +" has " + elements.size() + " elements.");
      for(int i=0; i<elements.size(); i++) {
        log.debug(setDefinition.setName + "[" + i + "]: " + elements.get(i).asString());
      }
    }
  }

  /**
   * Evaluates the set, and any sets it depends on, if this has not been done yet, then returns the
   * dataType filled during evaluation.
   */
  public String getDataTypeForNamedSet(String setName) throws WorkbookException{
    if(!setDefinitionBySetName.containsKey(setName)) {
      throw new WorkbookException("Unknown set '" + setName + "'.");
    }
    evaluateSetDefinition(setDefinitionBySetName.get(setName));
    return setDefinitionBySetName.get(setName).dataType;
  }

  /**
   * Returns the list held in setKeysBySetName itself rather than a copy, so repeated calls return
   * the same list and changes made by a caller reach the stored keys.
   */
  public List<String> getNamedSet (String setName) throws WorkbookException {
    if(!setDefinitionBySetName.containsKey(setName)) {
      throw new WorkbookException("Unknown set '" + setName + "'.");
    }
    evaluateSetDefinition(setDefinitionBySetName.get(setName));
    return setKeysBySetName.get(setName);
  }
}
