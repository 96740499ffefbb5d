import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

import PBE.Password;

// For one test: the Oracle stand-in (an H2 server with the sample dictionary in PRIM and STBY), and a fresh
// folder with common/standby.properties pointing at it, beside the folders the programs run in.
class StandIn {

	/**
	 * Maven sets basedir. Without it, the project root is taken as two levels up.
	 */
	static final File BASEDIR = new File(System.getProperty("basedir", "../.."));

	Server server;
	File home;

	StandIn(String... settings) throws Exception {
		// Each StandIn gets a new folder under target, so tests share no files or databases.
		home = Files.createTempDirectory(new File(BASEDIR, "target").toPath(), "run").toFile();
		// Port 0 takes any free port, read back with getPort(). -ifNotExists lets the first
		// connection create PRIM and STBY under home/h2.
		server = Server.createTcpServer("-tcpPort", "0", "-baseDir", new File(home, "h2").getAbsolutePath(), "-ifNotExists").start();
		for (String sid : new String[] { "PRIM", "STBY" }) {
			Connection conn = connect(sid);
			RunScript.execute(conn, new FileReader(new File(BASEDIR, "stubs/dictionary.sql")));
			conn.close();
		}
		Properties props = new Properties();
		props.setProperty("StandbyName", "STBY");
		props.setProperty("User", "system");
		// This must be the passcode the programs decrypt with. Otherwise they cannot log in as
		// system/manager.
		props.setProperty("Password", Password.encrypt("manager", new char[] { 'P', 'A', 'S', 'S', 'C', 'O', 'D', 'E' }));
		props.setProperty("PrimaryWorkingDir", "C:\\standby");
		props.setProperty("PrimaryDB", "localhost:" + server.getPort() + ":PRIM");
		props.setProperty("StandbyHost", "stbyhost");
		props.setProperty("StandbyWorkingDir", "D:\\standby");
		props.setProperty("StandbySID", "STBY");
		props.setProperty("StandbyOraHome", "D:\\oracle");
		props.setProperty("StandbyArchDest", "D:\\standby\\archive");
		props.setProperty("StandbyDB", "localhost:" + server.getPort() + ":STBY");
		props.setProperty("FilenameConvert", "C:/ORADATA/PRIM,D:/ORADATA/STBY");
		// Defaults: no log switch, archives kept, no delay. settings are key/value pairs that
		// override them. An odd count throws ArrayIndexOutOfBoundsException.
		props.setProperty("LogSwitch", "0");
		props.setProperty("DeleteArchive", "No");
		props.setProperty("Delay", "0");
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		folder("common");
		FileOutputStream out = new FileOutputStream(file("common/standby.properties"));
		props.store(out, null);
		out.close();
	}

	// A connection as the programs make it, through the stand-in driver.
	Connection connect(String sid) throws Exception {
		return DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":" + sid, "system", "manager");
	}

	// The first column of the first row, or null when there is none.
	String query(String sid, String sql) throws Exception {
		Connection conn = connect(sid);
		ResultSet rset = conn.createStatement().executeQuery(sql);
		String value = rset.next() ? rset.getString(1) : null;
		conn.close();
		return value;
	}

	void update(String sid, String sql) throws Exception {
		Connection conn = connect(sid);
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(sql);
		conn.close();
	}

	File file(String name) {
		return new File(home, name);
	}

	File folder(String name) {
		File f = file(name);
		f.mkdirs();
		return f;
	}

	// Starts a program as it is run: its own JVM, in its own folder beside common/, stubs/bin first on PATH (surefire's).
	Process start(String program, String folder) throws Exception {
		// Same JVM and class path as the test. Output and errors go to <folder>.out beside the
		// folder.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), program).directory(folder(folder))
			.redirectErrorStream(true).redirectOutput(file(folder + ".out")).start();
	}

	// An empty file, with its folders.
	File touch(String name) throws Exception {
		File f = file(name);
		f.getParentFile().mkdirs();
		// An existing file is truncated to empty.
		new FileOutputStream(f).close();
		return f;
	}

	// Waits a few seconds for a value of the primary's meien_STBY table.
	void await(String key, String value) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				// Polls every 200 ms for up to 15 seconds. The table only exists once a program
				// has created it.
				if (value.equals(query("PRIM", "select value from meien_STBY where key='" + key + "'")))
					return;
			} catch (SQLException e) {
				// no meien_STBY yet
			}
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError(key + " is not " + value);
			Thread.sleep(200);
		}
	}

	void stop() {
		server.stop();
	}
}
