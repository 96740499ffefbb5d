/*
 * Runs external commands as child processes and copies their standard output to this JVM's
 * standard output. Each method returns the process exit code, or -1 when starting, reading or
 * waiting throws. runThis executes a given argument array. recover drives SQL*Plus to restart an
 * Oracle instance as a standby, apply its logs and open it read-only.
 */
package osd;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;

public class RunCmd
{
	public static int runThis(String[] cmd)
	{
		Runtime rt = Runtime.getRuntime();
		int rc = -1;
		try
		{

			Process p = rt.exec(cmd);
			int bufSize = 4096;
			BufferedInputStream bis =
			new BufferedInputStream(p.getInputStream(), bufSize);
			byte[] buffer = new byte[bufSize];
			// Output is drained until end of stream before waitFor, so the exit code is taken only
			// after the child has closed its output.
			for (int len; (len = bis.read(buffer, 0, bufSize)) != -1;)
				System.out.write(buffer, 0, len);
			rc = p.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rc = -1;
		}
		return rc;
	}

	public static int recover(String OracleSid, String OracleHome)
	{
		// The child gets only these three variables, so sqlplus and its tools are found solely
		// through the bin directory under ORACLE_HOME.
		String[] envs = new String[3];
		envs[0] = new StringBuffer("ORACLE_SID=").append(OracleSid).toString();
		envs[1] = new StringBuffer("ORACLE_HOME=").append(OracleHome).toString();
		envs[2] = new StringBuffer("PATH=").append(OracleHome).append(File.separator).append("bin").toString();

		Runtime rt = Runtime.getRuntime();
		int rc = -1;
		try
		{
			Process p = rt.exec("sqlplus /nolog", envs);
			BufferedWriter outCommand = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			outCommand.write("connect / as sysdba\n");
			outCommand.write("Shutdown immediate\n");
			outCommand.write("Startup Force Nomount \n");
			outCommand.write("Alter Database Mount Standby Database;\n");
			outCommand.write("Alter Database Recover Automatic Standby Database Until Cancel;\n");
			outCommand.write("Alter Database Recover Cancel;\n");
			outCommand.write("Alter Database Open Read Only;\n");
			outCommand.write("exit\n");
			outCommand.flush();
			int bufSize = 4096;
			BufferedInputStream bis =
			new BufferedInputStream(p.getInputStream(), bufSize);
			byte[] buffer = new byte[bufSize];
			for (int len; (len = bis.read(buffer, 0, bufSize)) != -1;)
				System.out.write(buffer, 0, len);
			rc = p.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rc = -1;
		}
		return rc;
	}
}
