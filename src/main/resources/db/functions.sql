-- Oracle built-ins and PL/SQL package functions, as H2 aliases (schemas named like the packages)
-- of the stand-in com.ec.eccore.util.sql.DatabaseFunctions.
CREATE ALIAS EMPTY_BLOB FOR "com.ec.eccore.util.sql.DatabaseFunctions.emptyBlob";
CREATE SCHEMA EcDp_System_Key;
CREATE ALIAS EcDp_System_Key.assignNextNumber FOR "com.ec.eccore.util.sql.DatabaseFunctions.assignNextNumber";
CREATE SCHEMA EcDp_Date_Time;
CREATE ALIAS EcDp_Date_Time.getCurrentSysdate FOR "com.ec.eccore.util.sql.DatabaseFunctions.getCurrentSysdate";
CREATE SCHEMA ecbp_report;
CREATE ALIAS ecbp_report.isReportDefInGroup FOR "com.ec.eccore.util.sql.DatabaseFunctions.isReportDefInGroup";
CREATE SCHEMA ue_report;
CREATE ALIAS ue_report.getAttachmentName FOR "com.ec.eccore.util.sql.DatabaseFunctions.getAttachmentName";
CREATE ALIAS ue_report.getZipFileName FOR "com.ec.eccore.util.sql.DatabaseFunctions.getZipFileName";
-- Report screens: the report data XML of GenerateXMLReportDBTransformer.
CREATE ALIAS ue_report.generateXml FOR "com.ec.eccore.util.sql.DatabaseFunctions.generateXml";
-- Excel reports: com.ec.eccore.util.sql.ExcelDatabaseFunctions.
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.toNumber";
CREATE SCHEMA IF NOT EXISTS dbms_lob;
CREATE ALIAS IF NOT EXISTS dbms_lob.getlength FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getLength";
CREATE SCHEMA IF NOT EXISTS ecdp_classmeta;
CREATE ALIAS ecdp_classmeta.getClassViewName FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getClassViewName";
CREATE ALIAS ecdp_classmeta.getClassDateHandeling FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getClassDateHandeling";
CREATE SCHEMA IF NOT EXISTS ecdp_calc_meta;
CREATE ALIAS ecdp_calc_meta.getDateHandlingProperties FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getDateHandlingProperties";
CREATE SCHEMA IF NOT EXISTS ec_class;
CREATE ALIAS ec_class.class_type FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.classType";
CREATE SCHEMA IF NOT EXISTS Ec_Class_Attribute;
CREATE ALIAS Ec_Class_Attribute.data_type FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.dataType";
CREATE SCHEMA IF NOT EXISTS EcDb_Utils;
CREATE ALIAS EcDb_Utils.toEcDataType FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.toEcDataType";
CREATE SCHEMA IF NOT EXISTS ecdp_date_time;
CREATE ALIAS ecdp_date_time.getProductionDayOffset FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getProductionDayOffset";
CREATE SCHEMA IF NOT EXISTS Ec_Report_Template;
CREATE ALIAS Ec_Report_Template.Template_Blob FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.templateBlob";
CREATE SCHEMA IF NOT EXISTS EcDp_LOB;
CREATE ALIAS EcDp_LOB.getBlobTemplate FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.getBlobTemplate";
CREATE SCHEMA IF NOT EXISTS ecbp_report;
CREATE ALIAS ecbp_report.setReportTmplParam FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.setReportTmplParam";
-- ExportReport: Oracle's TRUNC(date, format) (the database URL sets BUILTIN_ALIAS_OVERRIDE) and unit conversion.
CREATE ALIAS TRUNC FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.trunc";
CREATE SCHEMA IF NOT EXISTS EcDp_Unit;
CREATE ALIAS EcDp_Unit.convertValue FOR "com.ec.eccore.util.sql.ExcelDatabaseFunctions.convertValue";
