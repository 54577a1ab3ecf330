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
