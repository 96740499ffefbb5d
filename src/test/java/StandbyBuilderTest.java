import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class StandbyBuilderTest {

	StandIn standIn;

	@After
	public void stopStandIn() {
		if (standIn != null)
			standIn.stop();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void buildsTheStandbyFromThePrimary() throws Exception {
		// A working folder with a space in it, under which the init file and mount script are read
		// back.
		standIn = new StandIn("PrimaryWorkingDir", "C:\\primary work");
		File primary = standIn.folder("primary");
		new File(primary, "C:/ORADATA/PRIM").mkdirs();
		for (String datafile : new String[] { "SYSTEM01.DBF", "USERS01.DBF" }) {
			// Each datafile holds its own name, so its copy on the standby side can be checked by
			// content.
			FileOutputStream out = new FileOutputStream(new File(primary, "C:/ORADATA/PRIM/" + datafile));
			out.write(datafile.getBytes("UTF-8"));
			out.close();
		}

		Process builder = standIn.start("StandbyBuilder", "primary");
		assertTrue("StandbyBuilder still runs", builder.waitFor(60, TimeUnit.SECONDS));
		// On failure the message shows the builder's combined output.
		assertEquals(read(standIn.file("primary.out")), 0, builder.exitValue());

		String init = read(new File(primary, "C:\\primary work/initSTBY.ora"));
		assertTrue(init, init.contains("control_files = D:/ORADATA/STBY/CONTROL01.CTL,D:/ORADATA/STBY/CONTROL02.CTL\n"));
		assertTrue(init, init.contains("\naq_tm_processes=0\n"));
		String mount = read(new File(primary, "C:\\primary work/stbyhost_STBY_mount.sql"));
		assertTrue(mount, mount.contains("Alter Database Rename File 'C:/ORADATA/PRIM/SYSTEM01.DBF' To 'D:/ORADATA/STBY/SYSTEM01.DBF';"));
		assertTrue(mount, mount.contains("Alter Database Rename File 'C:/ORADATA/PRIM/USERS01.DBF' To 'D:/ORADATA/STBY/USERS01.DBF';"));

		// FilenameConvert maps C:/ORADATA/PRIM to D:/ORADATA/STBY, reached here through the
		// standby host's D$ share.
		File standbyData = new File(primary, "\\\\stbyhost\\D$\\ORADATA/STBY");
		assertEquals("SYSTEM01.DBF", read(new File(standbyData, "SYSTEM01.DBF")));
		assertTrue(new File(standbyData, "CONTROL01.CTL").exists() && new File(standbyData, "CONTROL02.CTL").exists());
		assertEquals(init, read(new File(primary, "\\\\stbyhost\\D$\\oracle/database/initSTBY.ora")));
		// Each of the five scripts must exist as a .bat and .sql pair.
		for (String script : new String[] { "mount", "recover", "activate", "startup", "shutdown" }) {
			assertTrue(script, new File(primary, "\\\\stbyhost\\D$\\standby/stbyhost_STBY_" + script + ".bat").exists());
			assertTrue(script, new File(primary, "\\\\stbyhost\\D$\\standby/stbyhost_STBY_" + script + ".sql").exists());
		}
		String activate = read(new File(primary, "\\\\stbyhost\\D$\\standby/stbyhost_STBY_activate.sql"));
		assertTrue(activate, activate.contains("Startup Force PFile = D:\\oracle/database/initSTBY.ora;"));
		// the sample's current log is 12; the builder switches logs three times
		for (int seq = 12; seq <= 14; seq++)
			assertTrue("ARC" + seq, new File(primary, "\\\\stbyhost\\D$\\standby\\archive/ARC" + seq + ".LOG").exists());
	}

	@Test
	public void convertsFilenamesOnlyWhenFilenameConvertIsSet() {
		StandbyBuilder.filenameConvert = "C:\\ORADATA\\PRIM,D:\\ORADATA\\STBY";
		// The input is trimmed and upper-cased, then its C:\ORADATA\PRIM prefix is replaced:
		// "c:\oradata\prim\system01.dbf " gives "D:\ORADATA\STBY\SYSTEM01.DBF".
		assertEquals("D:\\ORADATA\\STBY\\SYSTEM01.DBF", StandbyBuilder.doFilenameConvert("c:\\oradata\\prim\\system01.dbf "));
		// A blank or null setting leaves the path only upper-cased.
		StandbyBuilder.filenameConvert = " ";
		assertEquals("C:\\ORADATA\\PRIM\\SYSTEM01.DBF", StandbyBuilder.doFilenameConvert("c:\\oradata\\prim\\system01.dbf"));
		StandbyBuilder.filenameConvert = null;
		assertEquals("C:\\ORADATA\\PRIM\\SYSTEM01.DBF", StandbyBuilder.doFilenameConvert("c:\\oradata\\prim\\system01.dbf"));
	}
}
