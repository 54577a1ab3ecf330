-- Example input rows (load after example/report.sql): report set 1 holds runnable 1 (ref no 10); its report
-- date and printer are set on the set, the report-level rows take the set values (NULL); distribution 1
-- receives the reports of "Monthly Production".
INSERT INTO report_set_list (report_set_no, ref_no, report_runable_no, sort_order) VALUES (1, 10, 1, 1);
INSERT INTO report_set_param (report_set_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)
  VALUES (1, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', '2026-10-01T00:00:00', 'N');
INSERT INTO report_set_param (report_set_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)
  VALUES (1, 'PRINTER', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', 'OFFICE_1', 'N');
INSERT INTO report_set_report_param (report_set_no, ref_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)
  VALUES (1, 10, 'REPORT_DATE', DATE '2026-01-01', 'BASIC_TYPE', 'DATE', NULL, 'N');
INSERT INTO report_set_report_param (report_set_no, ref_no, parameter_name, daytime, parameter_type, parameter_sub_type, parameter_value, access_check_ind)
  VALUES (1, 10, 'PRINTER', DATE '2026-01-01', 'BASIC_TYPE', 'STRING', NULL, 'N');
INSERT INTO message_distribution (message_distribution_no, description, subject)
  VALUES (100, 'Production readers', 'Report $REPORT_NAME$ for $REPORT_DATE$');
INSERT INTO message_distr_param (message_distribution_no, parameter_name, parameter_type, parameter_sub_type, parameter_value)
  VALUES (100, 'Report Name', 'BASIC_TYPE', 'STRING', 'Monthly Production');
INSERT INTO message_distr_param (message_distribution_no, parameter_name, parameter_type, parameter_sub_type, parameter_value)
  VALUES (100, 'Accept Status', 'BASIC_TYPE', 'STRING', NULL);
