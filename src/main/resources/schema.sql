-- Tables of the control centre; applied at every start, so each statement can run again.

CREATE TABLE IF NOT EXISTS sys_dictionary (
  table_name VARCHAR(64) NOT NULL,
  code VARCHAR(64) NOT NULL,
  v1 VARCHAR(512),
  v2 VARCHAR(512),
  PRIMARY KEY (table_name, code)
);

CREATE TABLE IF NOT EXISTS sys_event_type (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(128),
  params VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS sys_event_subion (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  event_type VARCHAR(8),
  active CHAR(1),
  event_code VARCHAR(64),
  event_field_id VARCHAR(64),
  notice_cycle VARCHAR(8),
  next_time DATETIME,
  cdate DATETIME
);

-- device_type: '1' concentrator; nw_execing: 'N' networking pending, 'Y' in flight
CREATE TABLE IF NOT EXISTS am_device (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  serial_number VARCHAR(64),
  device_address VARCHAR(64),
  device_type VARCHAR(8),
  ip VARCHAR(64),
  nw_type VARCHAR(16),
  nw_params VARCHAR(256),
  nw_status VARCHAR(16),
  nw_execing CHAR(1),
  supplier VARCHAR(64)
);

-- status '0' usable; con_code is the concentrator the device hangs on
CREATE TABLE IF NOT EXISTS amr_device_com (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  addr VARCHAR(64) NOT NULL,
  status CHAR(1),
  con_code VARCHAR(64),
  service_type_code VARCHAR(64),
  service_id VARCHAR(64),
  device_id VARCHAR(64),
  ptct VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_import (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  type VARCHAR(8),
  filename VARCHAR(256),
  ref_conditions VARCHAR(512),
  start_time DATETIME,
  status VARCHAR(8),
  coperator VARCHAR(64),
  cdate DATETIME
);

-- ws_no: the service that runs the task ('DAL', 'TP')
CREATE TABLE IF NOT EXISTS aa_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  ws_no VARCHAR(16),
  type VARCHAR(16),
  params VARCHAR(1024),
  description VARCHAR(256),
  execing CHAR(1) DEFAULT 'N',
  base_time DATETIME,
  next_time DATETIME,
  cycle SMALLINT,
  cycle_type VARCHAR(8),
  sn SMALLINT DEFAULT 0,
  coperator VARCHAR(64),
  cdate DATETIME
);

-- status of the control tasks: '3' ready, '5' cancelled, '6' finished
CREATE TABLE IF NOT EXISTS amr_power_off_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing CHAR(1) DEFAULT 'N',
  execing_flag VARCHAR(8) DEFAULT '0',
  scheme_type VARCHAR(8),
  start_datetime DATETIME,
  end_datetime DATETIME,
  actual_exec_time DATETIME,
  actual_off_date DATE,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_pay_mode_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  failure_type VARCHAR(8),
  exec_time DATETIME,
  actual_exec_time DATETIME,
  scheme_type VARCHAR(8),
  try_time INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_steal_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  failure_type VARCHAR(8),
  exec_time DATETIME,
  actual_exec_time DATETIME,
  try_time INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_profile_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  start_time DATETIME,
  profile_code VARCHAR(64),
  profile_version VARCHAR(64),
  try_cycle INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_tariff_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  exec_type VARCHAR(8),
  exec_time DATETIME,
  start_time DATETIME,
  tariff_code VARCHAR(64),
  tariff_version VARCHAR(64),
  try_cycle INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_client_id_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  device_type VARCHAR(8),
  device_pwd_params VARCHAR(1024),
  meter_model VARCHAR(64),
  try_cycle INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

-- task_type 1 one-shot, 2 cyclic
CREATE TABLE IF NOT EXISTS amr_set_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  execing_flag VARCHAR(8) DEFAULT '0',
  start_time DATETIME,
  task_type SMALLINT,
  cycle SMALLINT,
  cycle_type VARCHAR(8),
  cycle_times INT DEFAULT 0,
  t_count SMALLINT,
  s_count SMALLINT,
  f_count SMALLINT,
  s_rate DECIMAL(6,2),
  device_type VARCHAR(8),
  cmd VARCHAR(64),
  cmd_value VARCHAR(256),
  try_cycle INT,
  try_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

-- status '0' waiting, '1' in flight, '2' done; task_type 2 cyclic
CREATE TABLE IF NOT EXISTS amr_read_task (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  start_uptime DATETIME,
  base_time DATETIME,
  task_type INT,
  cycle INT,
  cycle_type VARCHAR(8),
  cycle_times INT,
  op_cmds INT,
  d_count INT,
  op_s_cmds INT,
  op_f_cmds INT,
  device_type VARCHAR(8),
  try_times INT,
  try_cycle INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_sc_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  is_execute CHAR(1) DEFAULT 'N',
  next_time DATETIME,
  base_start_time DATETIME,
  data_item VARCHAR(8),
  time_interval SMALLINT,
  time_interval_type VARCHAR(8),
  cycle SMALLINT,
  sc_range VARCHAR(64),
  sc_times INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS amr_sync (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  is_execing CHAR(1) DEFAULT 'N',
  next_time DATETIME,
  start_time DATETIME,
  cycle_times SMALLINT DEFAULT 0,
  cycle SMALLINT,
  cycle_type VARCHAR(8),
  device_type VARCHAR(8),
  try_times INT,
  try_cycle INT,
  tolerance INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64)
);

-- description: 'N' idle, 'Y' in flight; cycle '0' 15 min, '1' 30 min, '2' hour, '3' day, '4' month
CREATE TABLE IF NOT EXISTS amr_task_fields (
  task_code VARCHAR(64) NOT NULL,
  field_id VARCHAR(64) NOT NULL,
  description VARCHAR(8) DEFAULT 'N',
  next_time DATETIME,
  cycle VARCHAR(8),
  collect_time VARCHAR(16),
  try_times INT,
  try_cycle INT,
  coperator VARCHAR(64),
  ip VARCHAR(64),
  mac VARCHAR(64),
  PRIMARY KEY (task_code, field_id)
);

-- status '3' ready, '5' cancel asked, '6' cancelled
CREATE TABLE IF NOT EXISTS amr_upgrade_task (
  code VARCHAR(64) NOT NULL PRIMARY KEY,
  status VARCHAR(8),
  is_execing CHAR(1) DEFAULT 'N',
  exec_time DATETIME,
  description VARCHAR(1024)
);
