-- Example input rows: runnable 1 "Monthly Production" of group MONTHLY with two report definitions
-- whose items an external reporting system renders as pdf.
INSERT INTO report_definition_group (rep_group_code, rep_date_parameter, archive_ind, sort_order) VALUES ('MONTHLY', 'REPORT_DATE', 'N', 1);
INSERT INTO report_def_grp_version (rep_group_code, daytime) VALUES ('MONTHLY', DATE '2026-01-01');
INSERT INTO report_runable (report_runable_no, rep_group_code, name, auto_schedule_ind) VALUES (1, 'MONTHLY', 'Monthly Production', 'N');
INSERT INTO report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, sort_order, access_check_ind)
  VALUES (1, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', '2026-11-01T00:00:00', 1, 'N');
INSERT INTO report_template (template_code, report_system_code) VALUES ('EXT_SUMMARY', 'EXTERNAL');
INSERT INTO report_template (template_code, report_system_code) VALUES ('EXT_DETAIL', 'EXTERNAL');
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (10, 'MONTHLY', 'EXT_SUMMARY', DATE '2026-01-01', 1);
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (11, 'MONTHLY', 'EXT_DETAIL', DATE '2026-01-01', 2);
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (10, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'pdf');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (10, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', NULL);
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (11, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'pdf');
INSERT INTO report_template_param (template_code, parameter_name, parameter_type, parameter_sub_type, parameter_static_value)
  VALUES ('EXT_DETAIL', 'Report Name', 'REPORT_SYSTEM_PARAM', 'STRING', 'detail.rpt');
