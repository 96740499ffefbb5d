/*
 * Stand-in for the Oracle database, for running and testing here: not Oracle. It answers the
 * project's jdbc:oracle:thin:@host:port:sid URLs with the H2 database named sid on the H2 TCP
 * server at host:port (Oracle mode), and does only what H2 can't do in the Oracle terms the code
 * relies on: a missing table is error 942, and the alter statements that H2 rejects are done here.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandInDriver implements Driver {

	static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] hostPortSid = url.substring(PREFIX.length()).split(":");
		Properties h2Info = new Properties();
		h2Info.put("user", info.getProperty("user"));
		h2Info.put("password", info.getProperty("password"));
		Connection h2 = org.h2.Driver.load().connect(new StringBuffer("jdbc:h2:tcp://").append(hostPortSid[0]).append(":").append(hostPortSid[1])
			.append("/").append(hostPortSid[2]).append(";MODE=Oracle;NON_KEYWORDS=KEY,VALUE").toString(), h2Info);
		return (Connection) wrap(h2, Connection.class);
	}

	// Hands each call on to H2's object; the statements it makes are wrapped the same way.
	static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("execute") && args != null && args.length == 1 && alter((Statement) target, (String) args[0]))
					return false;
				try {
					Object result = method.invoke(target, args);
					return result instanceof Statement ? wrap(result, method.getReturnType()) : result;
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof SQLException && ((SQLException) cause).getErrorCode() >= 42102 && ((SQLException) cause).getErrorCode() <= 42104)
						throw new SQLException("ORA-00942: table or view does not exist", "42000", 942, cause);
					throw cause;
				}
			}
		});
	}

	// The alter statements that H2 rejects: done here, and true; false for any other statement.
	static boolean alter(Statement target, String sql) throws SQLException, IOException {
		String s = sql.trim().toLowerCase();
		if (s.startsWith("alter tablespace"))
			return true; // begin backup, end backup: the stand-in's datafiles stay as they are
		if (s.startsWith("alter database create standby controlfile as '")) {
			write(sql.substring(sql.indexOf('\'') + 1, sql.lastIndexOf('\'')));
			return true;
		}
		if (!s.equals("alter system switch logfile"))
			return false;
		// archive the current log into log_archive_dest and move on to the next sequence
		Statement stmt = target.getConnection().createStatement();
		ResultSet rset = stmt.executeQuery("select sequence# from v$log where status='CURRENT'");
		rset.next();
		int seq = rset.getInt(1);
		rset = stmt.executeQuery("select value from v$parameter where name='log_archive_dest'");
		rset.next();
		String archive = new StringBuffer(rset.getString(1)).append("/ARC").append(seq).append(".LOG").toString();
		write(archive);
		stmt.executeUpdate(new StringBuffer("insert into v$archived_log(sequence#, name) values (").append(seq).append(", '").append(archive).append("')").toString());
		stmt.executeUpdate("update v$log set sequence#=sequence#+1 where status='CURRENT'");
		stmt.close();
		return true;
	}

	// Writes an empty file of that name, with its folders.
	static void write(String name) throws IOException {
		File f = new File(name).getAbsoluteFile();
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
