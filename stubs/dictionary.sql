-- Stand-in for the data dictionary of a small sample Oracle database (PRIM), loaded into each
-- H2 database of the Oracle stand-in: only the views and columns that the programs read.
SET MODE Oracle;
SET NON_KEYWORDS KEY, VALUE;

create table v$parameter(name varchar2(80), value varchar2(512), isdefault varchar2(9));
insert into v$parameter values
	('control_files', 'C:/ORADATA/PRIM/CONTROL01.CTL,C:/ORADATA/PRIM/CONTROL02.CTL', 'FALSE'),
	('instance_name', 'PRIM', 'FALSE'),
	('user_dump_dest', 'C:/ORACLE/ADMIN/PRIM/UDUMP', 'FALSE'),
	('core_dump_dest', 'C:/ORACLE/ADMIN/PRIM/CDUMP', 'FALSE'),
	('background_dump_dest', 'C:/ORACLE/ADMIN/PRIM/BDUMP', 'FALSE'),
	('aq_tm_processes', '1', 'FALSE'),
	('job_queue_processes', '10', 'FALSE'),
	('log_archive_dest', 'C:/ORADATA/PRIM/ARCHIVE', 'FALSE'),
	('log_archive_start', 'TRUE', 'FALSE'),
	('db_name', 'PRIM', 'FALSE'),
	('db_block_size', '8192', 'FALSE'),
	('sort_area_size', '65536', 'TRUE');

create table v$datafile(name varchar2(513));
insert into v$datafile values ('C:/ORADATA/PRIM/SYSTEM01.DBF'), ('C:/ORADATA/PRIM/USERS01.DBF');

create table v$logfile(member varchar2(513));
insert into v$logfile values ('C:/ORADATA/PRIM/REDO01.LOG'), ('C:/ORADATA/PRIM/REDO02.LOG');

create table v$log(sequence# number, status varchar2(16));
insert into v$log values (11, 'INACTIVE'), (12, 'CURRENT');

create table v$archived_log(sequence# number, name varchar2(513));
insert into v$archived_log values (11, 'C:/ORADATA/PRIM/ARCHIVE/ARC11.LOG');

create table v$log_history(sequence# number);
insert into v$log_history values (11);

create table dba_tablespaces(tablespace_name varchar2(30), contents varchar2(9));
insert into dba_tablespaces values ('SYSTEM', 'PERMANENT'), ('USERS', 'PERMANENT'), ('TEMP', 'TEMPORARY');

create table dba_data_files(file_name varchar2(513), tablespace_name varchar2(30));
insert into dba_data_files values ('C:/ORADATA/PRIM/SYSTEM01.DBF', 'SYSTEM'), ('C:/ORADATA/PRIM/USERS01.DBF', 'USERS');
