-- Example input rows for the downloads and screens: report set generation 7 with two generated
-- reports (one gzipped) and one that failed, their parameters, and a published file attachment.
INSERT INTO report_set_generation (seq_no, report_set_no, status) VALUES (7, 1, 'GENERATED');
INSERT INTO report (report_no, report_runable_no, report_runable_name, report_content, gzip_ind, status, format_code, report_date, report_set_seq_no, report_set_rep_ref_no)
  VALUES (101, 1, 'Gas Sales', X'1F8B0800000000000203734F2C56284ECC492D5648CB2F52F0CB2F4BCD4D4A2DE20200695E302717000000', 'Y', 'GENERATED', 'txt', DATE '2026-11-01', 7, 1);
INSERT INTO report (report_no, report_runable_no, report_runable_name, report_content, gzip_ind, status, format_code, report_set_seq_no, report_set_rep_ref_no)
  VALUES (102, 2, 'Oil Production', X'4F696C2070726F64756374696F6E20666F72204E6F76656D6265720A', 'N', 'GENERATED', 'txt', 7, 2);
INSERT INTO report (report_no, report_runable_no, report_runable_name, report_content, gzip_ind, status, format_code, report_set_seq_no, report_set_rep_ref_no)
  VALUES (103, 2, 'Oil Production', NULL, 'N', 'ERROR', 'txt', 7, 3);
INSERT INTO report_param (report_no, parameter_name, parameter_type, parameter_sub_type, parameter_value) VALUES (101, 'AREA', 'BASIC_TYPE', 'STRING', 'NORTH');
INSERT INTO report_param (report_no, parameter_name, parameter_type, parameter_sub_type, parameter_value) VALUES (101, 'REPORT_DATE', 'BASIC_TYPE', 'DATE', '2026-11-01T00:00:00');
INSERT INTO report_param (report_no, parameter_name, parameter_type, parameter_sub_type, parameter_value) VALUES (102, 'AREA', 'BASIC_TYPE', 'STRING', 'SOUTH');
INSERT INTO file_attachment (attachment_no, file_content) VALUES (5, X'73686565742C76616C75650A412C310A');
