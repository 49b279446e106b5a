-- Rows the start needs: the operator message cycle (minutes) and the RF auto-correct switch, off.
INSERT IGNORE INTO sys_event_type (id, name, params) VALUES (939, 'operator message', '5');
INSERT IGNORE INTO sys_dictionary (table_name, code, v1, v2) VALUES ('NW_TYPE', '01', 'N', NULL);
