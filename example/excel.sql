-- Example input rows for Excel reports: classes WELL (objects W1, W2) and WELL_DAY (oil volumes of
-- two days in November, one in December), the report context CTX_WELLS with the set WELLS (its wells
-- sorted by name), runnable 2 "Daily Wells" of group DAILY with one definition (20) on the Excel
-- template WELLS_XLS (created with ReportTemplateSaveAction, filled with ReportTemplateLoader), and
-- export queries 1 and 2 (monthly sums in BBL, by the unit conversion from SM3) of DV_WELL_DAY.
INSERT INTO class (class_name, class_type, time_scope_code) VALUES ('WELL', 'OBJECT', 'NONE');
INSERT INTO class (class_name, class_type, time_scope_code) VALUES ('WELL_DAY', 'DATA', 'DAY');
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL', 'OBJECT_ID', 'STRING', 'Y', 1);
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL', 'DAYTIME', 'DATE', 'Y', 2);
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL', 'NAME', 'STRING', 'N', 3);
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL_DAY', 'OBJECT_ID', 'STRING', 'Y', 1);
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL_DAY', 'DAYTIME', 'DATE', 'Y', 2);
INSERT INTO class_attribute (class_name, sql_syntax, data_type, is_key, sort_order) VALUES ('WELL_DAY', 'OIL_VOL', 'NUMBER', 'N', 3);
CREATE TABLE well (object_id VARCHAR2(32) PRIMARY KEY, daytime DATE, end_date DATE, name VARCHAR2(240));
CREATE TABLE well_day (object_id VARCHAR2(32), daytime DATE, oil_vol NUMBER(19,2), PRIMARY KEY (object_id, daytime));
CREATE VIEW dv_well AS SELECT object_id, daytime, end_date, name FROM well;
CREATE VIEW dv_well_day AS SELECT object_id, daytime, oil_vol FROM well_day;
INSERT INTO well VALUES ('W2', DATE '2020-01-01', NULL, 'Alpha-2');
INSERT INTO well VALUES ('W1', DATE '2020-01-01', NULL, 'Bravo-1');
INSERT INTO well VALUES ('W9', DATE '2020-01-01', DATE '2025-01-01', 'Closed-9');
INSERT INTO well_day VALUES ('W1', DATE '2026-11-01', 101.5);
INSERT INTO well_day VALUES ('W1', DATE '2026-11-02', 102.5);
INSERT INTO well_day VALUES ('W2', DATE '2026-11-01', 201);
INSERT INTO well_day VALUES ('W2', DATE '2026-11-02', 202);
INSERT INTO well_day VALUES ('W1', DATE '2026-12-01', 98);
INSERT INTO well_day VALUES ('W2', DATE '2026-12-01', 99);
INSERT INTO dv_rept_object_type (object_id, object_code, object_type_code, rept_obj_type_category) VALUES ('CTX_WELLS', 'CTX_WELLS', 'WELL', 'DB');
INSERT INTO rept_object_attribute (object_id, object_type_code, sql_syntax) VALUES ('CTX_WELLS', 'WELL', 'NAME');
INSERT INTO dv_rept_set (object_id, name, rept_object_type_code, rept_set_type, rept_set_sort_order, sort_by_sql_syntax, rept_set_operator)
  VALUES ('CTX_WELLS', 'WELLS', 'WELL', 'DB_OBJECT_TYPE', 'ASC', 'NAME', 'ALL');
INSERT INTO report_definition_group (rep_group_code, rep_date_parameter, archive_ind, sort_order) VALUES ('DAILY', 'daytime', 'N', 2);
INSERT INTO report_def_grp_version (rep_group_code, daytime) VALUES ('DAILY', DATE '2026-01-01');
INSERT INTO report_runable (report_runable_no, rep_group_code, name, auto_schedule_ind) VALUES (2, 'DAILY', 'Daily Wells', 'N');
INSERT INTO report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, sort_order, access_check_ind)
  VALUES (2, 'daytime', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', '2026-11-01T00:00:00', 1, 'N');
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (20, 'DAILY', 'WELLS_XLS', DATE '2026-01-01', 1);
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'daytime', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', NULL);
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'context_id', DATE '2026-01-01', 'EC_OBJECT_TYPE', 'REPT_CONTEXT', 'CTX_WELLS');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'xls');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'EC_SHEET_REMOVAL', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'Y');
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, column_header, include_in_result) VALUES ('DV_WELL_DAY', 1, 'OBJECT_ID', 'Well', 'Y');
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, column_header, include_in_result) VALUES ('DV_WELL_DAY', 1, 'DAYTIME', 'Day', 'Y');
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, column_header, include_in_result) VALUES ('DV_WELL_DAY', 1, 'OIL_VOL', NULL, 'Y');
INSERT INTO qbl_export_where_cond (object_id, qbl_export_query_no, condition_column, condition_operator, condition_value, condition_and_or, condition_compare_with, sort_order)
  VALUES ('DV_WELL_DAY', 1, 'OIL_VOL', '>', '102', 'AND', 'NUMBER', 1);
INSERT INTO qbl_export_where_cond (object_id, qbl_export_query_no, condition_column, condition_operator, condition_value, condition_and_or, condition_compare_with, sort_order)
  VALUES ('DV_WELL_DAY', 1, 'DAYTIME', '>=', '2026-11-01T00:00:00', NULL, 'DATE', 2);
INSERT INTO qbl_export_order_by (object_id, qbl_export_query_no, column_name, descending, sort_order) VALUES ('DV_WELL_DAY', 1, 'OIL_VOL', 'Y', 1);
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, column_header, trunc_date_to, include_in_result) VALUES ('DV_WELL_DAY', 2, 'DAYTIME', 'Month', 'MM', 'Y');
INSERT INTO qbl_export_columns (object_id, qbl_export_query_no, column_name, column_header, aggregation, from_unit, to_unit, include_in_result) VALUES ('DV_WELL_DAY', 2, 'OIL_VOL', 'Oil (bbl)', 'SUM', 'SM3', 'BBL', 'Y');
INSERT INTO qbl_export_order_by (object_id, qbl_export_query_no, column_name, descending, sort_order) VALUES ('DV_WELL_DAY', 2, 'DAYTIME', 'N', 1);
INSERT INTO unit_conversion (from_unit, to_unit, factor) VALUES ('SM3', 'BBL', 6.2898);
