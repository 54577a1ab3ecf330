-- Code rows the module reads: the report systems (their job instance class) and the mime type of each format.
INSERT INTO prosty_codes (code_type, code, description) VALUES ('REPORT_SYSTEM', 'INTERNAL', 'com.ec.frmw.report.screens.model.ejb.ECInternalReportJob');
INSERT INTO prosty_codes (code_type, code, description) VALUES ('REPORT_SYSTEM', 'JASPER', 'com.ec.frmw.report.screens.model.ejb.ECJasperReportJob');
INSERT INTO prosty_codes (code_type, code, description) VALUES ('REPORT_SYSTEM', 'EXCEL', 'com.ec.frmw.report.screens.model.ejb.ECExcelReportJob');
INSERT INTO prosty_codes (code_type, code, description) VALUES ('REPORT_SYSTEM', 'EXTERNAL', 'com.ec.frmw.report.screens.model.ejb.ExternalAsynchReportJob');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'PDF', 'application/pdf');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'XLS', 'application/vnd.ms-excel');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'CSV', 'text/csv');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'TSV', 'text/tab-separated-values');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'TXT', 'text/plain');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'HTML', 'text/html');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'RTF', 'application/rtf');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'XML', 'text/xml');
INSERT INTO prosty_codes (code_type, code, alt_code) VALUES ('MIME_TYPE', 'ZIP', 'application/zip');
