/*
 * Drives the configuration window on the Swing event thread against the real
 * ../common/standby.properties. Before each test the file is deleted and every field is filled
 * from VALUES; save() then presses Save, and saved() reads back what was written. save() clicks
 * without waiting and polls for showing dialogs, recording and closing each one, until a message
 * beginning "Configuration " appears. The tests share one properties file on disk, so they must
 * not run in parallel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import PBE.Password;

// The configuration window, in a real window: fill it, press Save, read what it wrote.
public class GuiTest {

	/**
	 * Relative to the working directory, so the tests must run one folder below the one holding
	 * common/.
	 */
	static final File PROPERTIES = new File("../common/standby.properties");
	/**
	 * KEYS and VALUES line up index by index with fields(); the null key is the confirm field
	 * password1, which has no property of its own.
	 */
	static final String[] KEYS = { "StandbyName", "User", "Password", null, "PrimaryWorkingDir", "PrimaryDB", "StandbyHost", "StandbyWorkingDir",
		"StandbySID", "StandbyOraHome", "StandbyArchDest", "StandbyDB", "FilenameConvert", "LogSwitch", "DeleteArchive", "Delay" };
	static final String[] VALUES = { "STBY", "system", "tiger", "tiger", "C:\\standby", "localhost:1521:PRIM", "stbyhost", "D:\\standby",
		"STBY", "D:\\oracle", "D:\\standby\\archive", "stbyhost:1521:STBY", "C:\\ORADATA\\PRIM,D:\\ORADATA\\STBY", "300", "Yes", "10" };

	gui window;

	@Before
	public void openWindow() throws Exception {
		PROPERTIES.getParentFile().mkdirs();
		PROPERTIES.delete();
		// Building and filling the window on the event thread with invokeAndWait means the test
		// goes on only once the window is ready.
		SwingUtilities.invokeAndWait(() -> {
			window = new gui();
			window.setVisible(true);
			JTextField[] fields = fields();
			for (int i = 0; i < fields.length; i++)
				fields[i].setText(VALUES[i]);
		});
	}

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	JTextField[] fields() {
		return new JTextField[] { window.txtStbyName, window.txtUser, window.password, window.password1, window.txtPrimaryWorkingDir,
			window.txtPrimary, window.txtStbyHost, window.txtStandbyWorkingDir, window.txtStbySid, window.txtStbyOraHome,
			window.txtStbyArchDest, window.txtStandby, window.txtFileConvertion, window.txtLogSwitch, window.txtDelArchive, window.txtDelay };
	}

	// Presses Save and closes each message dialog it shows; returns their messages.
	List<String> save() throws Exception {
		// invokeLater rather than invokeAndWait: the click shows modal dialogs that only this
		// thread closes, so waiting for the click to return would never end.
		for (Component c : window.getContentPane().getComponents())
			if (c instanceof JButton && ((JButton) c).getText().equals("Save"))
				SwingUtilities.invokeLater(((JButton) c)::doClick);
		List<String> messages = new ArrayList<String>();
		long deadline = System.currentTimeMillis() + 10000;
		// For example, in the mismatch test two error dialogs are collected first, and the loop
		// ends at "Configuration has been saved with error.".
		while (messages.isEmpty() || !messages.get(messages.size() - 1).startsWith("Configuration ")) {
			assertTrue("no dialog after " + messages, System.currentTimeMillis() < deadline);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					// Closing the modal dialog lets the Save handler go on to its next message.
					SwingUtilities.invokeAndWait(w::dispose);
				}
			}
			Thread.sleep(50);
		}
		return messages;
	}

	static Properties saved() throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(PROPERTIES);
		props.load(in);
		in.close();
		return props;
	}

	@Test
	public void savesEverySettingWithThePasswordEncrypted() throws Exception {
		assertEquals(Arrays.asList("Configuration has been saved."), save());

		Properties props = saved();
		for (int i = 0; i < KEYS.length; i++)
			if (KEYS[i] != null && !KEYS[i].equals("Password"))
				assertEquals(KEYS[i], VALUES[i], props.getProperty(KEYS[i]));
		assertNotEquals("tiger", props.getProperty("Password"));
		// Each encryption draws a new random salt and IV, so even the right passcode gives
		// different text from the stored value.
		assertNotEquals(props.getProperty("Password"), Password.encrypt("tiger", "PASSCODE".toCharArray()));
		try {
			assertNotEquals("tiger", Password.decrypt(props.getProperty("Password"), "PLACEHLD".toCharArray()));
		} catch (GeneralSecurityException e) {
			// a wrong passcode may not decrypt at all
		}
		// The round trip is checked by loading the saved file as PrimaryAgent does.
		PrimaryAgent.getProperties();
		assertEquals("tiger", PrimaryAgent.password);
	}

	@Test
	public void emptyNameAndDifferentPasswordsAreReported() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window.txtStbyName.setText(" ");
			window.password1.setText("lion");
		});
		assertEquals(Arrays.asList("Standby Name is empty!", "Password is empty or does not match!", "Configuration has been saved with error."), save());

		Properties props = saved();
		// Invalid settings are left out, but valid ones such as User are still written.
		assertFalse(props.containsKey("StandbyName"));
		assertFalse(props.containsKey("Password"));
		assertEquals("system", props.getProperty("User"));
	}

	@Test
	public void saveThatCannotWriteIsReported() throws Exception {
		PROPERTIES.delete();
		// With a folder at the file's path, opening the file for writing fails.
		PROPERTIES.mkdir(); // a folder where the file should be
		assertEquals(Arrays.asList("Configuration cannot be saved!"), save());
	}
}
