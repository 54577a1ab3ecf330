-- Example input rows: runnable 2 "Codes" of group CODES with three report definitions rendered by Jasper:
-- 20 by ECInternalReportJob from example/codes.jrxml, 21 by ECInternalReportJob through the pluggable download
-- service, 22 by ECJasperReportJob from the compiled example/codes.jasper.
INSERT INTO report_definition_group (rep_group_code, rep_date_parameter, archive_ind, sort_order) VALUES ('CODES', 'REPORT_DATE', 'N', 2);
INSERT INTO report_def_grp_version (rep_group_code, daytime) VALUES ('CODES', DATE '2026-01-01');
INSERT INTO report_runable (report_runable_no, rep_group_code, name, auto_schedule_ind) VALUES (2, 'CODES', 'Codes', 'N');
INSERT INTO report_runable_param (report_runable_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, sort_order, access_check_ind)
  VALUES (2, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', '2026-11-01T00:00:00', 1, 'N');
INSERT INTO report_template (template_code, report_system_code) VALUES ('CODES_JRXML', 'INTERNAL');
INSERT INTO report_template (template_code, report_system_code) VALUES ('CODES_PLUGGABLE', 'INTERNAL');
INSERT INTO report_template (template_code, report_system_code) VALUES ('CODES_JASPER', 'JASPER');
INSERT INTO report_template_param (template_code, parameter_name, parameter_type, parameter_sub_type, parameter_static_value)
  VALUES ('CODES_JRXML', 'Template Name', 'REPORT_SYSTEM_PARAM', 'STRING', '/example/codes.jrxml');
INSERT INTO report_template_param (template_code, parameter_name, parameter_type, parameter_sub_type, parameter_static_value)
  VALUES ('CODES_PLUGGABLE', 'Template Name', 'REPORT_SYSTEM_PARAM', 'STRING', '/PluggableDownloadService');
INSERT INTO report_template_param (template_code, parameter_name, parameter_type, parameter_sub_type, parameter_static_value)
  VALUES ('CODES_JASPER', 'Jasper Definition Url', 'REPORT_SYSTEM_PARAM', 'STRING', '/example/codes.jasper');
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (20, 'CODES', 'CODES_JRXML', DATE '2026-01-01', 1);
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (21, 'CODES', 'CODES_PLUGGABLE', DATE '2026-01-01', 2);
INSERT INTO report_definition (report_definition_no, rep_group_code, template_code, daytime, sort_order) VALUES (22, 'CODES', 'CODES_JASPER', DATE '2026-01-01', 3);
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'JRXML', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', '/example/codes.jrxml');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'pdf');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (20, 'CODE_TYPE', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'MIME_TYPE');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (21, 'PARAMETER_PLUGGABLE_DOWNLOAD_CONTENT_CLASS', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'com.ec.frmw.report.screens.test.PluggableDownloadContentTester');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (21, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'pdf');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (22, 'CODE_TYPE', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'REPORT_SYSTEM');
INSERT INTO report_definition_param (report_definition_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value)
  VALUES (22, 'FORMAT', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'pdf');
