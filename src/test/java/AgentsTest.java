import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import db.DBProperty;

// The two agents, each started as it is run, in its own folder; and the table they talk through.
public class AgentsTest {

	StandIn standIn;
	Process agent;

	/**
	 * This runs even after a failed assertion, so neither the agent process nor the H2 server
	 * outlives the test.
	 */
	@After
	public void stop() {
		if (agent != null)
			agent.destroyForcibly();
		if (standIn != null)
			standIn.stop();
	}

	// Creates StopAgent in the agent's folder and waits for the agent to end.
	void stopAgent(String folder) throws Exception {
		// The agent must notice this file and exit with 0 within 10 seconds. The first test also
		// checks that the agent removes it.
		standIn.touch(folder + "/StopAgent");
		assertTrue(folder + " agent still runs", agent.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, agent.exitValue());
	}

	@Test
	public void primaryAgentShipsEachNewlyArchivedLogAndStops() throws Exception {
		standIn = new StandIn("LogSwitch", "3");
		// The UNC path of StandbyHost and StandbyArchDest, as a folder inside primary/, where the
		// agent copies shipped logs.
		File archive = standIn.folder("primary/\\\\stbyhost\\D$\\standby\\archive");
		// Only this log exists, so a first start takes 11 as the newest.
		standIn.touch("primary/C:/ORADATA/PRIM/ARCHIVE/ARC11.LOG");
		agent = standIn.start("PrimaryAgent", "primary");

		// a first start takes the newest archived log, 11, as sent; the agent's log switch archives 12 and ships it
		standIn.await("last_sent_seq", "12");
		standIn.await("primary_last_seq", "12");
		assertArrayEquals(new String[] { "ARC12.LOG" }, archive.list());
		// The heartbeat is written as yyyy/MM/dd HH:mm:ss.
		assertTrue(standIn.query("PRIM", "select value from meien_STBY where key='primary_last_heartbeat'").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		stopAgent("primary");
		standIn.await("primary_status", "stop");
		assertFalse(standIn.file("primary/StopAgent").exists());
	}

	@Test
	public void standbyAgentRecordsARecoveryOrAsksForTheLogAgain() throws Exception {
		standIn = new StandIn("DeleteArchive", "Yes");
		// With DeleteArchive Yes, applied logs are removed. The .keep file stays, so the folder
		// survives and an empty result still lists something.
		File archive = standIn.touch("standby/archive/ARC12.LOG").getParentFile();
		standIn.touch("standby/archive/.keep");
		// This points the standby's archive destination at the test folder.
		standIn.update("STBY", "update v$parameter set value='" + archive.getAbsolutePath() + "' where name='log_archive_dest'");
		DBProperty dbproperty = new DBProperty(standIn.connect("PRIM"), "STBY");
		// Set before the agent starts, so its first standby_last_seq is 11.
		dbproperty.setDBProperty("last_sent_seq", "11");
		agent = standIn.start("StandbyAgent", "standby");
		standIn.await("standby_last_seq", "11");

		// the primary has shipped log 12, and the recovery applies it
		standIn.update("STBY", "insert into v$log_history values (12)");
		dbproperty.setDBProperty("last_sent_seq", "12");
		standIn.await("standby_last_seq", "12");
		String log = new String(Files.readAllBytes(standIn.file("standby/StandbyAgent.log").toPath()), "UTF-8");
		// The recovery must be logged after the log switch is noticed, not before it.
		assertTrue(log, log.indexOf("SQL> Alter Database Recover Automatic Standby Database Until Cancel;", log.indexOf("Primary log switched")) > 0);

		// the primary has shipped log 13, and the recovery does not apply it: the primary is asked to send it again
		dbproperty.setDBProperty("last_sent_seq", "13");
		standIn.await("last_sent_seq", "11");
		// ARC12.LOG was deleted once applied.
		assertArrayEquals(new String[] { ".keep" }, archive.list());
		assertTrue(standIn.query("PRIM", "select value from meien_STBY where key='standby_last_heartbeat'") != null);

		stopAgent("standby");
		standIn.await("standby_status", "stop");
	}

	@Test
	public void dbPropertyCreatesItsTableThenUpdatesTheRow() throws Exception {
		standIn = new StandIn();
		// The first DBProperty creates meien_STBY. The second, on a new connection, finds the
		// table and must update the one row rather than add another.
		new DBProperty(standIn.connect("PRIM"), "STBY").setDBProperty("last_sent_seq", "11");
		DBProperty dbproperty = new DBProperty(standIn.connect("PRIM"), "STBY");
		dbproperty.setDBProperty("last_sent_seq", "12");
		assertEquals("12", dbproperty.getDBProperty("last_sent_seq"));
		assertEquals("1", standIn.query("PRIM", "select count(*) from meien_STBY"));
	}
}
