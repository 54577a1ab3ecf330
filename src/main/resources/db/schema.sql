-- Tables of the report module, as plain DDL for H2 in Oracle mode (MODE=Oracle).
-- Dates are DATE columns; indicators hold Y/N; statuses are NEW, GENERATED and ERROR.

CREATE TABLE prosty_codes (
  code_type VARCHAR2(32) NOT NULL,
  code VARCHAR2(240) NOT NULL,
  description VARCHAR2(2000),
  alt_code VARCHAR2(2000),
  PRIMARY KEY (code_type, code)
);

CREATE TABLE objects (
  object_id VARCHAR2(32) PRIMARY KEY,
  name VARCHAR2(240)
);

CREATE TABLE report_template (
  template_code VARCHAR2(32) PRIMARY KEY,
  report_system_code VARCHAR2(32),
  template_blob BLOB,
  reporting_period VARCHAR2(32),
  last_updated_by VARCHAR2(30)
);

CREATE TABLE report_template_param (
  template_code VARCHAR2(32) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_static_value VARCHAR2(2000),
  parameter_can_enter VARCHAR2(1),
  parameter_multi VARCHAR2(1),
  PRIMARY KEY (template_code, parameter_name)
);

CREATE TABLE report_definition_group (
  rep_group_code VARCHAR2(32) PRIMARY KEY,
  rep_date_parameter VARCHAR2(240),
  archive_ind VARCHAR2(1) DEFAULT 'N',
  parent_rep_group_code VARCHAR2(32),
  sort_order NUMBER(19,4)
);

CREATE TABLE report_def_grp_version (
  rep_group_code VARCHAR2(32) NOT NULL,
  daytime DATE NOT NULL,
  PRIMARY KEY (rep_group_code, daytime)
);

CREATE TABLE report_definition (
  report_definition_no NUMBER(19) PRIMARY KEY,
  rep_group_code VARCHAR2(32),
  template_code VARCHAR2(32),
  daytime DATE,
  sort_order NUMBER(19,4)
);

CREATE TABLE report_definition_param (
  report_definition_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  daytime DATE NOT NULL,
  alias VARCHAR2(240),
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  PRIMARY KEY (report_definition_no, parameter_name, daytime)
);

-- No DAYTIME column: ReportMetaFactory reads an unqualified daytime from report_runable joined with report_definition.
CREATE TABLE report_runable (
  report_runable_no NUMBER(19) PRIMARY KEY,
  rep_group_code VARCHAR2(32),
  name VARCHAR2(240),
  auto_schedule_ind VARCHAR2(1) DEFAULT 'N'
);

CREATE TABLE report_runable_param (
  report_runable_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  daytime DATE NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  sort_order NUMBER(19,4),
  access_check_ind VARCHAR2(1),
  PRIMARY KEY (report_runable_no, parameter_name, daytime)
);

CREATE TABLE report (
  report_no NUMBER(19) PRIMARY KEY,
  report_runable_no NUMBER(19),
  report_runable_name VARCHAR2(240),
  report_content BLOB,
  gzip_ind VARCHAR2(1),
  status VARCHAR2(32),
  format_code VARCHAR2(32),
  printer_path VARCHAR2(2000),
  send_ind VARCHAR2(1),
  archive_ind VARCHAR2(1),
  export_path VARCHAR2(2000),
  daytime DATE,
  report_date DATE,
  run_date DATE,
  send_date DATE,
  print_date DATE,
  export_date DATE,
  error_msg VARCHAR2(4000),
  schedule_no NUMBER(19),
  schedule_daytime DATE,
  record_status VARCHAR2(1),
  report_set_seq_no NUMBER(19),
  report_set_rep_ref_no NUMBER(19),
  created_by VARCHAR2(30),
  created_date DATE DEFAULT SYSDATE,
  last_updated_by VARCHAR2(30)
);

CREATE TABLE report_param (
  report_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  sort_order NUMBER(19,4),
  created_by VARCHAR2(30),
  PRIMARY KEY (report_no, parameter_name)
);

CREATE TABLE report_item (
  report_no NUMBER(19) NOT NULL,
  exec_order NUMBER(19) NOT NULL,
  report_content BLOB,
  status VARCHAR2(32),
  format_code VARCHAR2(32),
  report_definition_no NUMBER(19),
  job_instance_class VARCHAR2(240),
  external_command VARCHAR2(4000),
  created_by VARCHAR2(30),
  created_date DATE DEFAULT SYSDATE,
  last_updated_by VARCHAR2(30),
  PRIMARY KEY (report_no, exec_order)
);

CREATE TABLE report_item_param (
  report_no NUMBER(19) NOT NULL,
  exec_order NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  source_table_no VARCHAR2(32) NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  sort_order NUMBER(19,4),
  created_by VARCHAR2(30),
  PRIMARY KEY (report_no, exec_order, parameter_name, source_table_no)
);

CREATE TABLE report_send_log (
  report_no NUMBER(19) NOT NULL,
  daytime DATE NOT NULL,
  message_no NUMBER(19),
  created_by VARCHAR2(30)
);

CREATE TABLE report_set_list (
  report_set_no NUMBER(19) NOT NULL,
  ref_no NUMBER(19) NOT NULL,
  report_runable_no NUMBER(19),
  sort_order NUMBER(19,4),
  PRIMARY KEY (report_set_no, ref_no)
);

CREATE TABLE report_set_param (
  report_set_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  daytime DATE NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  access_check_ind VARCHAR2(1),
  PRIMARY KEY (report_set_no, parameter_name, daytime)
);

CREATE TABLE report_set_report_param (
  report_set_no NUMBER(19) NOT NULL,
  ref_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  daytime DATE NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  access_check_ind VARCHAR2(1),
  PRIMARY KEY (report_set_no, ref_no, parameter_name, daytime)
);

CREATE TABLE report_set_param_gen (
  seq_no NUMBER(19) NOT NULL,
  report_set_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  daytime DATE,
  parameter_value VARCHAR2(2000),
  PRIMARY KEY (seq_no, parameter_name)
);

-- No REPORT_NO column: SendReportSetAction reads an unqualified report_no from report_set_generation joined with report.
CREATE TABLE report_set_generation (
  seq_no NUMBER(19) PRIMARY KEY,
  report_set_no NUMBER(19),
  status VARCHAR2(32),
  scheduled_time DATE,
  report_date DATE,
  generation_started DATE,
  generation_finished DATE
);

CREATE TABLE message_distribution (
  message_distribution_no NUMBER(19) PRIMARY KEY,
  description VARCHAR2(240),
  subject VARCHAR2(2000)
);

CREATE TABLE message_distr_param (
  message_distribution_no NUMBER(19) NOT NULL,
  parameter_name VARCHAR2(240) NOT NULL,
  parameter_type VARCHAR2(32),
  parameter_sub_type VARCHAR2(240),
  parameter_value VARCHAR2(2000),
  PRIMARY KEY (message_distribution_no, parameter_name)
);

CREATE TABLE file_attachment (
  attachment_no NUMBER(19) PRIMARY KEY,
  file_content BLOB
);

CREATE TABLE business_action (
  business_action_no NUMBER(19) PRIMARY KEY,
  name VARCHAR2(240)
);

CREATE TABLE action_parameter (
  action_parameter_no NUMBER(19) PRIMARY KEY,
  business_action_no NUMBER(19),
  name VARCHAR2(240)
);

CREATE TABLE action_instance_value (
  action_instance_no NUMBER(19) NOT NULL,
  action_parameter_no NUMBER(19) NOT NULL
);

CREATE TABLE action_instance_macro (
  action_instance_no NUMBER(19) NOT NULL,
  action_parameter_no NUMBER(19) NOT NULL
);

-- The key counters behind EcDp_System_Key.assignNextNumber.
CREATE TABLE ec_system_key (
  table_name VARCHAR2(64) PRIMARY KEY,
  max_number NUMBER(19) NOT NULL
);

CREATE VIEW tv_report_generated AS
  SELECT report_no, report_runable_no, report_runable_name, status, format_code, daytime, report_date, run_date, created_by
  FROM report;

-- Excel reports (xls package, ECExcelReportJob, ExportReport, report template upload and creation).
-- Classes: every class has a data view DV_<class_name> (ecdp_classmeta.getClassViewName).
CREATE TABLE class (
  class_name VARCHAR2(32) PRIMARY KEY,
  class_type VARCHAR2(32),
  time_scope_code VARCHAR2(32)
);

CREATE TABLE class_attribute (
  class_name VARCHAR2(32) NOT NULL,
  sql_syntax VARCHAR2(32) NOT NULL,
  data_type VARCHAR2(32),
  is_key VARCHAR2(1) DEFAULT 'N',
  sort_order NUMBER(19),
  label VARCHAR2(240),
  PRIMARY KEY (class_name, sql_syntax)
);

CREATE VIEW v_class_keys AS
  SELECT class_name, sql_syntax, data_type, sort_order, label FROM class_attribute WHERE is_key = 'Y';

-- The Oracle dictionary view, with Oracle type names.
CREATE VIEW all_tab_columns AS
  SELECT table_schema AS owner, table_name, column_name,
         CASE data_type WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER' THEN 'CHAR' WHEN 'TIMESTAMP' THEN 'DATE'
           WHEN 'NUMERIC' THEN 'NUMBER' WHEN 'DECFLOAT' THEN 'NUMBER' WHEN 'INTEGER' THEN 'NUMBER' WHEN 'BIGINT' THEN 'NUMBER'
           WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' ELSE data_type END AS data_type,
         ordinal_position AS column_id
  FROM information_schema.columns WHERE table_schema = 'PUBLIC';

-- Hours from midnight to the start of a production day (ecdp_date_time.getProductionDayOffset).
CREATE TABLE production_day (
  production_day_id VARCHAR2(32) PRIMARY KEY,
  offset_hours NUMBER(2)
);

-- Report contexts (object_id): their object types, filters, extra attributes and sets.
CREATE TABLE dv_rept_object_type (
  object_id VARCHAR2(32) NOT NULL,
  object_code VARCHAR2(32),
  object_type_code VARCHAR2(32) NOT NULL,
  rept_obj_type_category VARCHAR2(32),
  PRIMARY KEY (object_id, object_type_code)
);

CREATE TABLE rept_object_filter (
  object_id VARCHAR2(32) NOT NULL,
  object_type_code VARCHAR2(32) NOT NULL,
  sql_syntax VARCHAR2(32) NOT NULL,
  rept_obj_cond_operator VARCHAR2(32),
  parameter_filter VARCHAR2(240)
);

CREATE TABLE rept_object_attribute (
  object_id VARCHAR2(32) NOT NULL,
  object_type_code VARCHAR2(32) NOT NULL,
  sql_syntax VARCHAR2(32) NOT NULL
);

CREATE TABLE dv_rept_set (
  object_id VARCHAR2(32) NOT NULL,
  name VARCHAR2(32) NOT NULL,
  rept_object_type_code VARCHAR2(32),
  rept_set_type VARCHAR2(32),
  rept_set_sort_order VARCHAR2(32),
  sort_by_sql_syntax VARCHAR2(32),
  rept_set_operator VARCHAR2(32),
  base_rept_set_name VARCHAR2(32),
  set_time_scope_code VARCHAR2(32),
  element_time_scope_code VARCHAR2(32),
  production_day_id VARCHAR2(32),
  PRIMARY KEY (object_id, name)
);

CREATE TABLE dv_rept_set_condition (
  object_id VARCHAR2(32) NOT NULL,
  name VARCHAR2(32) NOT NULL,
  seq_no NUMBER(19) NOT NULL,
  rept_obj_attr_sql_syntax VARCHAR2(32),
  rept_set_cond_operator VARCHAR2(32),
  rept_set_cond_type VARCHAR2(32),
  rept_set_cond_value VARCHAR2(240),
  PRIMARY KEY (object_id, name, seq_no)
);

CREATE TABLE dv_rept_set_combination (
  object_id VARCHAR2(32) NOT NULL,
  name VARCHAR2(32) NOT NULL,
  seq_no NUMBER(19) NOT NULL,
  op_rept_set_name VARCHAR2(32),
  PRIMARY KEY (object_id, name, seq_no)
);

-- Export queries of a view (object_id = the view name).
CREATE TABLE qbl_export_columns (
  object_id VARCHAR2(32) NOT NULL,
  qbl_export_query_no NUMBER(19) NOT NULL,
  column_name VARCHAR2(32) NOT NULL,
  trunc_date_to VARCHAR2(32),
  from_unit VARCHAR2(32),
  to_unit VARCHAR2(32),
  aggregation VARCHAR2(32),
  column_header VARCHAR2(240),
  include_in_result VARCHAR2(1) DEFAULT 'Y',
  PRIMARY KEY (object_id, qbl_export_query_no, column_name)
);

-- Unit conversion factors (EcDp_Unit.convertValue): a value in from_unit times factor is the value in to_unit.
CREATE TABLE unit_conversion (
  from_unit VARCHAR2(32) NOT NULL,
  to_unit VARCHAR2(32) NOT NULL,
  factor NUMBER NOT NULL,
  PRIMARY KEY (from_unit, to_unit)
);

CREATE TABLE qbl_export_where_cond (
  object_id VARCHAR2(32) NOT NULL,
  qbl_export_query_no NUMBER(19) NOT NULL,
  condition_column VARCHAR2(32),
  condition_operator VARCHAR2(32),
  condition_value VARCHAR2(240),
  condition_and_or VARCHAR2(32),
  condition_compare_with VARCHAR2(32),
  sort_order NUMBER(19)
);

CREATE TABLE qbl_export_order_by (
  object_id VARCHAR2(32) NOT NULL,
  qbl_export_query_no NUMBER(19) NOT NULL,
  column_name VARCHAR2(32),
  descending VARCHAR2(1),
  sort_order NUMBER(19)
);

ALTER TABLE report_template_param ADD COLUMN list_order NUMBER(19);
ALTER TABLE report_template_param ADD COLUMN last_updated_by VARCHAR2(30);

-- The table views the code reads and updates (an H2 view cannot be updated; a synonym can).
CREATE SYNONYM tv_report_definition FOR report_definition;
CREATE SYNONYM tv_report_template FOR report_template;
