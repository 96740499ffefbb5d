/*
 * Builds a standby database for an Oracle primary on Windows hosts, working from the primary side,
 * and writes the scripts the standby host runs afterward. Settings come from a shared properties
 * file into static fields, and every other method reads those fields, so getProperties must run
 * first. main opens one JDBC connection to the primary, which all SQL steps share. It then
 * generates the init.ora parameter file and the paired .sql/.bat scripts, named host_SID_kind, in
 * the primary working directory and pushes each one to the standby host. Last, pushOraFiles copies
 * the datafiles under hot-backup mode, then the standby control file, then the archived logs
 * covering the copy window.
 */
import PBE.Password;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import osd.RunCmd;

public class StandbyBuilder {
	/**
	 * Uppercased "FROM,TO" pair that doFilenameConvert uses to map primary file paths to standby
	 * paths; null when the property is absent.
	 */
	static String	filenameConvert;
	static String	password;
	/**
	 * Single connection to the primary, opened in main and reused by every method that runs SQL.
	 */
	static Connection	primaryConn;
	static String	primaryDB;
	static String	primaryWorkingDir;
	static String	standbyArchDest;
	static String	standbyHost;
	static String	standbyName;
	static String	standbySID;
	static String	standbyWorkingDir;
	static String	user;
	static String	standbyOraHome;

	/**
	 * Loads ../common/standby.properties, resolved against the process working directory, into the
	 * static fields. If the file is missing or unreadable, it prints the trace and exits with
	 * status -1. Any key that is absent leaves its field null; a null User fails later in main at
	 * equalsIgnoreCase.
	 */
	static void getProperties() throws Exception {
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
			props.load(in);
			in.close();
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// The Password property is stored encrypted; this fixed char array is the passcode that
		// Password.decrypt is given to recover it.
		char[] passcode = {'P', 'A', 'S', 'S', 'C', 'O', 'D', 'E'};
		user = props.getProperty("User");
		password = Password.decrypt(props.getProperty("Password"), passcode);

		primaryDB = props.getProperty("PrimaryDB");
		standbyName = props.getProperty("StandbyName");
		standbySID = props.getProperty("StandbySID");
		standbyHost = props.getProperty("StandbyHost");
		primaryWorkingDir = props.getProperty("PrimaryWorkingDir");
		standbyWorkingDir = props.getProperty("StandbyWorkingDir");
		standbyArchDest = props.getProperty("StandbyArchDest");
		standbyOraHome = props.getProperty("StandbyOraHome");
		String convert = props.getProperty("FilenameConvert");
		// Uppercased here so the FROM part matches the names doFilenameConvert uppercases before
		// replacing.
		filenameConvert = convert == null ? null : convert.toUpperCase();
	}

	/**
	 * Order matters: properties, connection, local and remote working directories, then the script
	 * generators. pushOraFiles runs last because it switches logs and copies the data, control and
	 * archive files that the scripts expect to find on the standby.
	 */
	public static void main(String[] args) throws Exception {
		getProperties();
		
		// register driver
		DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
		
		// PrimaryDB is appended directly after the thin-driver prefix, so it must be in a form
		// that driver accepts as a connect descriptor.
		Properties info = new Properties();
		info.put("user",user);
		info.put("password",password);
		// The thin driver only logs in SYS with SYSDBA privilege when internal_logon is set; other
		// users connect normally.
		if (user.equalsIgnoreCase("sys")) {
			info.put("internal_logon","sysdba");
		}
		primaryConn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(primaryDB).toString(), info);
		// Every generated file is first written here with FileOutputStream, which fails if the
		// directory is missing.
		new File(primaryWorkingDir).mkdirs(); //create primaryWorkingDir
		// The standby working directory receives the scripts and the properties file, and the
		// scripts spool their .lst output there.
		osd.windows.Util.createRemoteDir(standbyHost, standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer("..").append(File.separator).append("common")
							.append(File.separator).append("standby.properties").toString(), standbyHost, standbyWorkingDir);
		StandbyBuilder.createOraParameterFile();
		StandbyBuilder.createMountScript();
		StandbyBuilder.createRecoverScript();
		StandbyBuilder.createActivateScript();
		StandbyBuilder.createStartupScript();
		StandbyBuilder.createShutdownScript();
		StandbyBuilder.pushOraFiles();
	
		System.out.println("****************************************");
		System.out.println("standby database is successfully built");
		System.out.println("****************************************");
		System.out.println("tasks to do after standby database is built:");	
		System.out.println("\n");
		// The mount batch file is the first step on the standby; it creates the instance service
		// and renames the files to their converted paths.
		System.out.println(new StringBuffer("1. run script ").append(standbyWorkingDir).append(File.separator).append(standbyHost).append("_").append(standbySID).append("_mount.bat").toString());
		System.out.println("2. startup primary agent at primary server");
		System.out.println("3. startup standby agent at standby server");
	}

	/**
	 * Creates the standby control file on the primary as host_SID_CONTROL.ctl in the primary
	 * working directory, reusing an existing file. It then places one copy on the standby for each
	 * control_files entry. Called from pushOraFiles after the datafiles are copied and between log
	 * switches.
	 */
	static void createStandbyControlfile() throws SQLException {
		Statement stmt = StandbyBuilder.primaryConn.createStatement();

		// create standby controlfile
		stmt.execute(new StringBuffer("alter database create standby controlfile as '").append(StandbyBuilder.primaryWorkingDir)
		.append(File.separator).append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_CONTROL.ctl'").append(" reuse").toString());

		// copy standby controlfile from primary to standby
		ResultSet rset = stmt.executeQuery("select value from v$parameter where name='control_files'");
		// control_files is a comma-separated list with spaces after the commas; split(",") keeps
		// those spaces, and doFilenameConvert trims them off.
		rset.next();
		String control_files = rset.getString(1);
		rset.close();
		String[] controlFiles = control_files.split(",");
		for (int i=0; i<controlFiles.length; i++) {
			// A local cmd copy gives the standby control file the base name of each primary
			// control file. For example, entries ...\CONTROL01.CTL and ...\CONTROL02.CTL yield
			// CONTROL01.CTL and CONTROL02.CTL in the working directory, matching the names
			// init.ora lists.
			RunCmd.runThis(new String[] {"cmd", "/c", "copy", new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator).append(StandbyBuilder.standbyHost)
					.append("_").append(StandbyBuilder.standbySID).append("_CONTROL.ctl").toString(), new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
					.append(controlFiles[i].substring(controlFiles[i].lastIndexOf(File.separator)+1)).toString()});

			// Only the directory part of the converted path is created and passed as the
			// destination; the file keeps the base name it got from the copy above.
			osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, StandbyBuilder.doFilenameConvert(controlFiles[i]).substring(0,StandbyBuilder.doFilenameConvert(controlFiles[i]).lastIndexOf(File.separator)));
			osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
					.append(controlFiles[i].substring(controlFiles[i].lastIndexOf(File.separator)+1)).toString(),
					StandbyBuilder.standbyHost, StandbyBuilder.doFilenameConvert(controlFiles[i]).substring(0,StandbyBuilder.doFilenameConvert(controlFiles[i]).lastIndexOf(File.separator)));
		}
		stmt.close();
	}

	/**
	 * Writes init<SID>.ora for the standby. It starts with instance_name, log_archive_dest and
	 * lock_name_space set from the properties, then copies every non-default primary parameter
	 * except those listed in the query. Those listed are either replaced by the first three lines
	 * or rewritten below with converted paths or zero values. It finishes by pushing the file to
	 * ORACLE_HOME\database on the standby, where mount.bat and activate.sql point their pfile.
	 */
	static void createOraParameterFile() throws SQLException, java.io.IOException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator).append("init").append(StandbyBuilder.standbySID).append(".ora").toString());
		PrintStream p = new PrintStream(out);

		p.println(new StringBuffer("instance_name = ").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("log_archive_dest = ").append(StandbyBuilder.standbyArchDest).toString());
		p.println(new StringBuffer("lock_name_space = ").append(StandbyBuilder.standbySID).toString());

		Statement stmt = StandbyBuilder.primaryConn.createStatement();

		// create parameter
		ResultSet rset = stmt.executeQuery("select name, value from v$parameter where isdefault='FALSE' and name not in ('control_files','instance_name','ifile','log_archive_dest','log_archive_duplex_dest','dispatchers','aq_tm_processes','job_queue_processes','user_dump_dest','core_dump_dest','background_dump_dest')");
		while (rset.next()) {
			String parameter = rset.getString(1);
			String value = rset.getString(2);
			
			p.print(new StringBuffer(parameter).append(" = ").toString());
			// A null value is written as an empty quoted string so the line is still a complete
			// assignment.
			if (value==null) {
				p.println("\"\"");
			}
			else {
				p.println(value);
			}
		}
		rset.close();

		// convert control file name
		rset = stmt.executeQuery("select value from v$parameter where name='control_files'");
		rset.next();
		String control_files = rset.getString(1);
		rset.close();
		String[] controlFiles = control_files.split(",");
		// The first entry has no leading comma and the rest get one, so three entries produce
		// A,B,C with each path converted and trimmed.
		p.print(new StringBuffer("control_files = ").append(StandbyBuilder.doFilenameConvert(controlFiles[0])).toString());
		for (int i=1; i<controlFiles.length; i++) {
			p.print(new StringBuffer(",").append(StandbyBuilder.doFilenameConvert(controlFiles[i])).toString());
		}
		p.println();

		// convert user_dump_dest name
		rset = stmt.executeQuery("select value from v$parameter where name='user_dump_dest'");
		rset.next();
		String filename = rset.getString(1);
		rset.close();
		// Each dump destination is converted and its directory is created on the standby, so the
		// instance finds it when it starts.
		p.println(new StringBuffer("user_dump_dest=").append(StandbyBuilder.doFilenameConvert(filename)).toString());
		osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, StandbyBuilder.doFilenameConvert(filename));

		// convert core_dump_dest name
		rset = stmt.executeQuery("select value from v$parameter where name='core_dump_dest'");
		rset.next();
		filename = rset.getString(1);
		rset.close();
		p.println(new StringBuffer("core_dump_dest=").append(StandbyBuilder.doFilenameConvert(filename)).toString());
		osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, StandbyBuilder.doFilenameConvert(filename));

		// convert background_dump_dest name
		rset = stmt.executeQuery("select value from v$parameter where name='background_dump_dest'");
		rset.next();
		filename = rset.getString(1);
		rset.close();
		p.println(new StringBuffer("background_dump_dest=").append(StandbyBuilder.doFilenameConvert(filename)).toString());
		osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, StandbyBuilder.doFilenameConvert(filename));
		
		// comment out aq_tm_processes and set it zero
		rset = stmt.executeQuery("select value from v$parameter where name='aq_tm_processes'");
		rset.next();
		String pvalue = rset.getString(1);
		rset.close();
		// The primary value stays as a comment for reference; the standby runs with zero queue
		// monitor processes.
		p.println(new StringBuffer("#aq_tm_processes=").append(pvalue).toString());
		p.println("aq_tm_processes=0");

		// comment out job_queue_processes and set it zero
		rset = stmt.executeQuery("select value from v$parameter where name='job_queue_processes'");
		rset.next();
		pvalue = rset.getString(1);
		rset.close();
		// The same pattern applies: the primary value is kept as a comment and job queue processes
		// are set to zero on the standby.
		p.println(new StringBuffer("#job_queue_processes=").append(pvalue).toString());
		p.println("job_queue_processes=0");
		stmt.close();

		p.close();
		// String.valueOf turns a null StandbyOraHome into the text "null" instead of throwing.
		osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, new StringBuffer(String.valueOf(StandbyBuilder.standbyOraHome)).append(File.separator).append("database").toString());
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator).append("init").append(StandbyBuilder.standbySID).append(".ora ").toString(),
			StandbyBuilder.standbyHost, new StringBuffer(String.valueOf(StandbyBuilder.standbyOraHome)).append(File.separator).append("database").toString());
	}

	/**
	 * Maps a primary path to its standby path. The name is uppercased, and when FilenameConvert is
	 * set, the first match of its FROM part is replaced by its TO part. Example: FilenameConvert
	 * C:\ORADATA,D:\ORADATA turns c:\oradata\sys01.dbf into D:\ORADATA\SYS01.DBF. Without a
	 * setting the path only changes case. The result is trimmed.
	 */
	static String doFilenameConvert(String filename) {
		String convertedFilename;

		// Null, empty or all-blank settings fall back to uppercasing only.
		if (StandbyBuilder.filenameConvert==null || StandbyBuilder.filenameConvert.trim().length()<=0)
			convertedFilename = filename.toUpperCase();
		else {
			// At least one comma is required or rep[1] throws; parts after the second are ignored.
			String[] rep = StandbyBuilder.filenameConvert.split(",");
			// replaceFirst treats both parts as regex and replacement text, where a single
			// backslash is an escape. Doubling each backslash makes C:\ORADATA match literally,
			// and it also keeps the backslash in the replacement. Other regex metacharacters such
			// as '.' keep their regex meaning.
			rep[0] = rep[0].replaceAll("\\\\","\\\\\\\\");
			rep[1] = rep[1].replaceAll("\\\\","\\\\\\\\");
			// The name is uppercased to match the already uppercased FROM part, and only its first
			// occurrence is replaced.
			convertedFilename = filename.toUpperCase().replaceFirst(rep[0],rep[1]);
		}

		// The trim removes the space that follows each comma in a split control_files value.
		return convertedFilename.trim();
	}

	/**
	 * Writes the startup pair for the standby. The batch file sets ORACLE_SID, starts the
	 * instance's Windows service, and runs the SQL. The SQL mounts the standby, applies the
	 * available archived logs until cancel, and opens the database read only. Both files are
	 * pushed to the standby working directory that the batch file refers to.
	 */
	static void createStartupScript() throws java.io.FileNotFoundException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_startup.sql").toString());
		PrintStream p = new PrintStream(out);
		
		p.println(new StringBuffer("Spool ").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
				.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_start.lst").toString());
		p.println("Connect / As SysDBA");
		p.println("Set Echo On");
		// The force restart is needed because the service start can leave an instance running;
		// recovery can only follow a nomount start and a standby mount.
		p.println("Startup Force Nomount ");
		p.println("Alter Database Mount Standby Database;");
		p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
		p.println("Alter Database Recover Cancel;");
		p.println("Alter Database Open Read Only;");
		p.println("Select Open_Mode From V$Database;");
		p.println("Spool Off");
		p.println("Exit;");
		p.close();

		out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_startup.bat").toString());
		p = new PrintStream(out);
		p.println(new StringBuffer("Set ORACLE_SID=").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("Oradim -Startup -Sid ").append(StandbyBuilder.standbySID).append(" -StartType Srvc").toString());
		p.println(new StringBuffer("sqlplus /nolog @").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_startup.sql").toString());
		p.println("pause");
		p.close();
		
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_startup.bat ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_startup.sql ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
	}	

	/**
	 * Writes the shutdown pair. Before it shuts down, the SQL restarts the standby, mounts it and
	 * applies the pending archived logs, so the instance stops with the latest logs applied. The
	 * batch file then stops the Windows service after sqlplus returns.
	 */
	static void createShutdownScript() throws java.io.FileNotFoundException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.sql").toString());
		PrintStream p = new PrintStream(out);
		
		p.println(new StringBuffer("Spool ").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
				.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.lst").toString());
		p.println("Connect / As SysDBA");
		p.println("Set Echo On");
		p.println("Startup Force Nomount ");
		p.println("Alter Database Mount Standby Database;");
		p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
		p.println("Alter Database Recover Cancel;");
		p.println("shutdown immediate;");
		p.println("Spool Off");
		p.println("Exit;");
		p.close();

		out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.bat").toString());
		p = new PrintStream(out);
		p.println(new StringBuffer("Set ORACLE_SID=").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("sqlplus /nolog @").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.sql").toString());
		p.println(new StringBuffer("Oradim -shutdown -Sid ").append(StandbyBuilder.standbySID).append(" -ShutType Srvc").toString());
		p.println("pause");
		p.close();
		
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.bat").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_shutdown.sql ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
	}

	/**
	 * Writes the recover pair. The SQL aborts the running instance and bounces its Windows service
	 * through host oradim calls. It then reconnects, mounts the standby, applies archived logs
	 * until cancel, and reopens it read only.
	 */
	static void createRecoverScript() throws java.io.FileNotFoundException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.sql").toString());
		PrintStream p = new PrintStream(out);
		
		p.println("Set Echo On");
		p.println(new StringBuffer("spool ").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
				.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.lst").toString());
		p.println("Connect / As SysDBA");
		p.println("shutdown abort");
		// The session disconnects before oradim stops the service, then connects again once the
		// service is back.
		p.println("Disconnect");
		p.println(new StringBuffer("host oradim -shutdown -sid ").append(StandbyBuilder.standbySID).append(" -shuttype srvc").toString());
		p.println(new StringBuffer("host oradim -startup -sid ").append(StandbyBuilder.standbySID).append(" -starttype srvc").toString());
		p.println("connect / as sysdba");
		p.println("startup force nomount");
		p.println("alter database mount standby database;");
		p.println("alter database recover automatic standby database until cancel;");
		p.println("alter database recover cancel;");
		p.println("alter database open read only;");
		p.println("select open_mode from v$database;");
		p.println("spool off");
		p.println("exit");
		p.close();

		out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.bat").toString());
		p = new PrintStream(out);
		p.println(new StringBuffer("set oracle_sid=").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("sqlplus /nolog @").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.sql").toString());
		p.println("pause");
		p.close();

		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.bat ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_recover.sql ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
	}
	
	/**
	 * Writes the mount pair, which main tells the operator to run first. The SQL mounts the
	 * standby and renames every datafile and redo log member to its converted path, then recovers
	 * and opens it read only. The file list is read from the primary now, so it reflects the
	 * primary's files when the builder runs.
	 */
	static void createMountScript() throws SQLException, java.io.FileNotFoundException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.sql").toString());
		PrintStream p = new PrintStream(out);
		
		p.println("Set Echo On");
		p.println(new StringBuffer("spool ").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
				.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.lst").toString());
		p.println("Connect / As Sysdba");
		p.println("Startup Force Nomount ");
		p.println("Alter Database Mount Standby Database;");

		Statement stmt = StandbyBuilder.primaryConn.createStatement();

		// rename datafiles
		ResultSet rset = stmt.executeQuery("select name from v$datafile");
		while (rset.next()) {
			String fileName = rset.getString(1);
			// The rename uses the primary path as the old name, because the standby control file
			// is a copy of the primary's and still records those paths.
			p.println(new StringBuffer("Alter Database Rename File '").append(fileName).append("' To '").append(StandbyBuilder.doFilenameConvert(fileName)).append("';").toString());
		}
		rset.close();

		// rename logfiles
		rset = stmt.executeQuery("select member from v$logfile");
		while (rset.next()) {
			String fileName = rset.getString(1);
			p.println(new StringBuffer("Alter Database Rename File '").append(fileName).append("' To '").append(StandbyBuilder.doFilenameConvert(fileName)).append("';").toString());
		}
		rset.close();
		stmt.close();

		p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
		p.println("Alter Database Recover Cancel;");
		p.println("Alter Database Open Read Only;");
		p.println("Select Open_Mode From V$Database;");
		p.println("Spool Off");
		p.println("Exit;");
		p.close();

		out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.bat").toString());
		p = new PrintStream(out);
		p.println("@Echo off");
		// The prompt reads the password file password into FilePass, with echo off so the prompt
		// line itself is not printed; oradim -new gets it through %FilePass%.
		p.println("Set /P FilePass=Password for OraPWD file?");
		p.println("@Echo On");
		p.println(new StringBuffer("set ORACLE_SID=").append(StandbyBuilder.standbySID).toString());
		// Deleting before creating lets the script be rerun when a service for this SID already
		// exists.
		p.println(new StringBuffer("oradim -delete -sid ").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("oradim -new -sid ").append(StandbyBuilder.standbySID).append(" -intpwd %FilePass% ").append("-startmode a -pfile ")
				.append(StandbyBuilder.standbyOraHome).append(File.separator).append("database").append(File.separator)
				.append("init").append(StandbyBuilder.standbySID).append(".ora").toString());
		p.println(new StringBuffer("sqlplus /nolog @").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.sql").toString());
		p.println("Pause");
		p.close();

		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.bat ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_mount.sql ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
	}

	/**
	 * Writes the activate pair, which turns the standby into a primary. It applies the remaining
	 * archived logs, issues activate standby, and force-restarts with the pushed init.ora. The
	 * batch file first restarts the Windows service with shutdown mode a.
	 */
	static void createActivateScript() throws java.io.FileNotFoundException {
		FileOutputStream out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.sql").toString());
		PrintStream p = new PrintStream(out);
		
		p.println(new StringBuffer("Spool ").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
				.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.lst").toString());
		p.println("Set Echo On");
		p.println("Connect / As SysDBA");
		p.println("Startup Force Nomount");
		p.println("Alter Database Mount Standby Database;");
		p.println("Alter Database Recover Automatic Standby Database Until Cancel;");
		p.println("Alter Database Recover Cancel;");
		p.println("Alter Database Activate Standby Database;");
		// The restart after activation opens the database in normal mode with the same parameter
		// file as the standby instance.
		p.println(new StringBuffer("Startup Force PFile = ").append(StandbyBuilder.standbyOraHome).append(File.separator).append("database").append(File.separator).append("init").append(StandbyBuilder.standbySID).append(".ora;").toString());
		p.println("Select Open_Mode From V$Database;");
		p.println("Spool Off");
		p.println("Exit;");
		p.close();

		out = new FileOutputStream(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.bat").toString());
		p = new PrintStream(out);
		p.println("@Echo On");
		p.println(new StringBuffer("Set ORACLE_SID=").append(StandbyBuilder.standbySID).toString());
		p.println(new StringBuffer("OraDim -Shutdown -Sid ").append(StandbyBuilder.standbySID).append(" -ShutType srvc -Shutmode a").toString());
		p.println(new StringBuffer("OraDim -Startup -Sid ").append(StandbyBuilder.standbySID).append(" -Starttype Srvc").toString());
		p.println(new StringBuffer("sqlplus /nolog @").append(StandbyBuilder.standbyWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.sql").toString());
		p.println("echo Activation complete.");
		p.println("pause");
		p.close();

		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.bat ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
		osd.windows.Util.pushFile(new StringBuffer(StandbyBuilder.primaryWorkingDir).append(File.separator)
			.append(StandbyBuilder.standbyHost).append("_").append(StandbyBuilder.standbySID).append("_activate.sql ").toString(), 
			StandbyBuilder.standbyHost, StandbyBuilder.standbyWorkingDir);
	}	

	/**
	 * Copies the database to the standby as a hot backup. It records the current log sequence and
	 * switches logs, then copies each tablespace's datafiles while it is in backup mode. It
	 * creates directories for the redo logs, switches, creates and pushes the standby control
	 * file, and switches again. Finally it pushes every archived log from the starting sequence up
	 * to, but not including, the new current one.
	 */
	static void pushOraFiles() throws SQLException, InterruptedException {

		osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, StandbyBuilder.standbyArchDest);

		Statement stmt = StandbyBuilder.primaryConn.createStatement();

		// Redo written from this sequence onward covers the datafile copies, so it is the lower
		// bound of the archive push.
		ResultSet rset = stmt.executeQuery("select sequence# from v$log where status='CURRENT'");
		rset.next();
		int start_seq = rset.getInt(1);

		// switch log files
		System.out.println("alter system switch logfile");
		stmt.execute("alter system switch logfile");

		// Separate statements are used because running another query on the same JDBC Statement
		// closes its open result set, which would end this loop.
		Statement stmt1 = StandbyBuilder.primaryConn.createStatement(); //tablespaces
		ResultSet rset1 = stmt1.executeQuery("select tablespace_name from dba_tablespaces where contents != 'TEMPORARY'");		
		while (rset1.next()) {
			Statement stmt2 = StandbyBuilder.primaryConn.createStatement();
			System.out.println(new StringBuffer("alter tablespace ").append(rset1.getString(1)).append(" begin backup").toString());
			// While a tablespace is in backup mode, its datafiles can be copied while the database
			// stays open; the archived logs sent later make the copy consistent.
			stmt2.execute(new StringBuffer("alter tablespace ").append(rset1.getString(1)).append(" begin backup").toString());
			try {
				PreparedStatement stmt3 = StandbyBuilder.primaryConn.prepareStatement("select file_name from dba_data_files where tablespace_name=?");
				stmt3.setString(1, rset1.getString(1));
				ResultSet rset3 = stmt3.executeQuery();
				while (rset3.next()) {
					String dataFile = rset3.getString(1);
		
					System.out.println(new StringBuffer("Push ").append(dataFile).toString());
					String destDataFile = StandbyBuilder.doFilenameConvert(dataFile);
					// The converted path is cut at its last separator so that the remote directory
					// can be created before the push.
					String destDir = destDataFile.substring(0,destDataFile.lastIndexOf(File.separatorChar));
					osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, destDir);
					osd.windows.Util.pushFile(dataFile, StandbyBuilder.standbyHost, destDir);
				}
				stmt3.close();
			} finally { // a tablespace must not stay in backup mode
				System.out.println(new StringBuffer("alter tablespace ").append(rset1.getString(1)).append(" end backup").toString());
				stmt2.execute(new StringBuffer("alter tablespace ").append(rset1.getString(1)).append(" end backup").toString());
			}
			stmt2.close();
		}
		stmt1.close();

		// Redo log members are not copied, only their converted directories created; mount.sql
		// renames the members into these directories.
		rset = stmt.executeQuery("select member from v$logfile");
		while (rset.next()) {
			String logFile = rset.getString(1);
		
			System.out.println(new StringBuffer("Create directory for ").append(logFile).toString());
			String destLogFile = StandbyBuilder.doFilenameConvert(logFile);
			String destDir = destLogFile.substring(0,destLogFile.lastIndexOf(File.separatorChar));
			osd.windows.Util.createRemoteDir(StandbyBuilder.standbyHost, destDir);
		}
	
		Thread.sleep(1000); // one second

		// switch log files
		System.out.println("alter system switch logfile");
		// This switch archives the log holding the end-backup redo, so it falls inside the range
		// pushed below.
		stmt.execute("alter system switch logfile");

		Thread.sleep(1000); // one second

		// call method to create standby controlfile
		StandbyBuilder.createStandbyControlfile(); 

		Thread.sleep(1000);

		System.out.println("alter system switch logfile");
		// After the three switches, the current sequence is one past the last log needed. Example:
		// start_seq 100 gives end_seq 103, and sequences 100, 101 and 102 are pushed.
		stmt.execute("alter system switch logfile");
		rset = stmt.executeQuery("select sequence# from v$log where status='CURRENT'");
		rset.next();
		int end_seq = rset.getInt(1);
		
		System.out.println(new StringBuffer("send archive to standby, begin=").append(start_seq).append(" end=").append(end_seq-1).toString());

		Thread.sleep(1000); // one second

		// The range runs from start_seq up to end_seq-1, each sequence being looked up in
		// v$archived_log by number.
		for (int i=start_seq; i<end_seq; i++) {
			System.out.println(new StringBuffer("select name from v$archived_log where sequence#=").append(i).toString());
			rset = stmt.executeQuery(new StringBuffer("select name from v$archived_log where sequence#=").append(i).toString());
			if (!rset.next()) { // not archived yet: ask again a second later
				rset.close();
				Thread.sleep(1000);
				// The decrement cancels the loop's increment, so the same sequence is queried
				// again after the pause.
				i--;
				continue;
			}
			String archive = rset.getString(1);
			// Archived logs go to StandbyArchDest, the log_archive_dest written into the standby
			// init.ora, where recover automatic looks for them.
			osd.windows.Util.pushFile(archive, StandbyBuilder.standbyHost, StandbyBuilder.standbyArchDest);
			rset.close();
		}
		stmt.close();
	}	
}
