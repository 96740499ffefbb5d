/*
 * Presents a Swing form for editing the standby settings kept in a properties file at
 * ../common/standby.properties, resolved against the process working directory. The constructor
 * creates that file if it is missing, loads it, and fills one field per key; the stored password
 * is passed through Password.decrypt first. The Save button calls saveConfig, which checks the
 * required fields and builds a new Properties object from the form. It then overwrites the file
 * even when some checks failed and reports the outcome in a dialog. The passcode array in the
 * constructor and the one in saveConfig must hold the same characters so that the stored password
 * can be read back.
 */
import PBE.Password;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A single frame whose text-field fields are created in the constructor and read later by
 * saveConfig, so saveConfig depends on the constructor having finished.
 */
public class gui extends JFrame {

	private static final long serialVersionUID = 1L;
	
	JTextField txtStbyName;
	JTextField txtUser;
	JPasswordField password;
	JPasswordField password1;
	JTextField txtPrimaryWorkingDir;
	JTextField txtPrimary;
	JTextField txtStbyHost;
	JTextField txtStandbyWorkingDir;
	JTextField txtStbySid;
	JTextField txtStbyOraHome;
	JTextField txtStbyArchDest;
	JTextField txtStandby;
	JTextField txtFileConvertion;
	JTextField txtLogSwitch;
	JTextField txtDelArchive;
	JTextField txtDelay;
	
	public gui() {
		
		super("Standby Tool GUI Config Ultility");
        setSize(580, 450);
        setLocation(200, 100);
        // Closing the window ends the whole JVM without saving, the same as the Exit button.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            }
        );
        
        // Must match the array in saveConfig: decrypting with different characters than were used
        // to encrypt would not give back the saved password.
        char passcode[] = { 'P', 'A', 'S', 'S', 'C', 'O', 'D', 'E' };
        
        //Setting using Properties
        Properties props = new Properties();
        // Relative path, so the file used depends on where the program is started; on Unix it
        // becomes "../common/standby.properties".
        StringBuffer file = new StringBuffer("..");
        file.append(File.separator);
        file.append("common");
        file.append(File.separator);
        file.append("standby.properties");
        File propFile = new File(file.toString());
        // An empty file is created so the load below finds a file on first run; if creation fails,
        // the load throws, and the form opens with every field blank.
        if (propFile.exists() == false) {
        	try {
        		propFile.createNewFile();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // A failed load is only printed, leaving props empty; each getProperty below then returns
        // null for its key.
        try {
        	FileInputStream in = new FileInputStream(file.toString());
        	props.load(in);
        	in.close();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        Container contentPane = getContentPane();
        // Rows start at 1 and each label/field pair adds one, so 16 pairs give 17 rows. With the
        // two buttons that is 34 components, which GridLayout divides as (34 + 17 - 1) / 17 = 2
        // columns.
        GridLayout layout = new GridLayout();
        layout.setColumns(2);   
        contentPane.setLayout(layout);
        layout.setRows(1);
        
        //Setting Standby Name
        JLabel lblStbyName = new JLabel("Standby Name", SwingConstants.RIGHT);
        contentPane.add(lblStbyName);
        txtStbyName = new JTextField();
        txtStbyName.setHorizontalAlignment(JTextField.LEFT);
        // The property keys used here must match those written in saveConfig, or saved values will
        // not reappear on the next launch.
        txtStbyName.setText(props.getProperty("StandbyName"));
        contentPane.add(txtStbyName);
        layout.setRows(layout.getRows()+1);
        
        //Setting User
        JLabel lblUser = new JLabel("User", SwingConstants.RIGHT);
        contentPane.add(lblUser);
        txtUser = new JTextField();
        txtUser.setHorizontalAlignment(JTextField.LEFT);
        txtUser.setText(props.getProperty("User"));
        contentPane.add(txtUser);
        layout.setRows(layout.getRows()+1);
        
        //Setting Password
        JLabel lblPassword = new JLabel("Password", SwingConstants.RIGHT);
        contentPane.add(lblPassword);
        password = new JPasswordField();
        password.setHorizontalAlignment(JPasswordField.LEFT);
        // Decryption is only attempted when the key exists. If it throws, strPass keeps the stored
        // text unchanged, and that text is shown in both password fields.
        String strPass = props.getProperty("Password");
        if (strPass != null) {
	        try {
	        	strPass = Password.decrypt(strPass, passcode);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        password.setText(strPass);
        contentPane.add(password);
        layout.setRows(layout.getRows()+1);
               
        //Setting Password Confirm
        JLabel lblPassword1 = new JLabel("Confirm Password", SwingConstants.RIGHT);
        contentPane.add(lblPassword1);
        password1 = new JPasswordField();
        password1.setHorizontalAlignment(JPasswordField.LEFT);
        // Prefilled with the same value as the first field so an unchanged password passes the
        // match check in saveConfig without retyping.
        password1.setText(strPass);
        contentPane.add(password1);
        layout.setRows(layout.getRows()+1);

        //Setting Primary Working Directory
        JLabel lblPrimaryWorkingDir = new JLabel("Primary Working Directory", SwingConstants.RIGHT);
        contentPane.add(lblPrimaryWorkingDir);
        txtPrimaryWorkingDir = new JTextField();
        txtPrimaryWorkingDir.setHorizontalAlignment(JTextField.LEFT);
        txtPrimaryWorkingDir.setText(props.getProperty("PrimaryWorkingDir"));
        contentPane.add(txtPrimaryWorkingDir);
        layout.setRows(layout.getRows()+1);
        
        //Setting Primary Database
        JLabel lblPrimary = new JLabel("Primary Database(host:port:sid)", SwingConstants.RIGHT);
        contentPane.add(lblPrimary);
        txtPrimary = new JTextField();
        txtPrimary.setHorizontalAlignment(JTextField.LEFT);
        txtPrimary.setText(props.getProperty("PrimaryDB"));
        contentPane.add(txtPrimary);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby Host
        JLabel lblStbyHost = new JLabel("Standby Host", SwingConstants.RIGHT);
        contentPane.add(lblStbyHost);
        txtStbyHost = new JTextField();
        txtStbyHost.setHorizontalAlignment(JTextField.LEFT);
        txtStbyHost.setText(props.getProperty("StandbyHost"));
        contentPane.add(txtStbyHost);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby Working Directory
        JLabel lblStandbyWorkingDir = new JLabel("Standby Working Directory", SwingConstants.RIGHT);
        contentPane.add(lblStandbyWorkingDir);
        txtStandbyWorkingDir = new JTextField();
        txtStandbyWorkingDir.setHorizontalAlignment(JTextField.LEFT);
        txtStandbyWorkingDir.setText(props.getProperty("StandbyWorkingDir"));
        contentPane.add(txtStandbyWorkingDir);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby SID
        JLabel lblStbySid = new JLabel("Standby Database SID", SwingConstants.RIGHT);
        contentPane.add(lblStbySid);
        txtStbySid = new JTextField();
        txtStbySid.setHorizontalAlignment(JTextField.LEFT);
        txtStbySid.setText(props.getProperty("StandbySID"));
        contentPane.add(txtStbySid);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby Oracle Home
        JLabel lblStbyOraHome = new JLabel("Standby Oracle Home", SwingConstants.RIGHT);
        contentPane.add(lblStbyOraHome);
        txtStbyOraHome = new JTextField();
        txtStbyOraHome.setHorizontalAlignment(JTextField.LEFT);
        txtStbyOraHome.setText(props.getProperty("StandbyOraHome"));
        contentPane.add(txtStbyOraHome);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby Archive Destination
        JLabel lblStbyArchDest = new JLabel("Standby Archive Directory", SwingConstants.RIGHT);
        contentPane.add(lblStbyArchDest);
        txtStbyArchDest = new JTextField();
        txtStbyArchDest.setHorizontalAlignment(JTextField.LEFT);
        txtStbyArchDest.setText(props.getProperty("StandbyArchDest"));
        contentPane.add(txtStbyArchDest);
        layout.setRows(layout.getRows()+1);
        
        //Setting Standby Database
        JLabel lblStandby = new JLabel("Standby Database(host:port:sid)", SwingConstants.RIGHT);
        contentPane.add(lblStandby);
        txtStandby = new JTextField();
        txtStandby.setHorizontalAlignment(JTextField.LEFT);
        txtStandby.setText(props.getProperty("StandbyDB"));
        contentPane.add(txtStandby);
        layout.setRows(layout.getRows()+1);
        
        //Setting File Convertion
        JLabel lblFileConvertion = new JLabel("Filename Convertion(optional)", SwingConstants.RIGHT);
        contentPane.add(lblFileConvertion);
        txtFileConvertion = new JTextField();
        txtFileConvertion.setHorizontalAlignment(JTextField.LEFT);
        // Optional field; saveConfig stores it even when empty, so the key is always present after
        // a save.
        txtFileConvertion.setText(props.getProperty("FilenameConvert"));
        contentPane.add(txtFileConvertion);
        layout.setRows(layout.getRows()+1);
        
        //Setting Primary Log Switch
        JLabel lblLogSwitch = new JLabel("Primary Log Switch", SwingConstants.RIGHT);
        contentPane.add(lblLogSwitch);
        txtLogSwitch = new JTextField();
        txtLogSwitch.setHorizontalAlignment(JTextField.LEFT);
        txtLogSwitch.setText(props.getProperty("LogSwitch"));
        contentPane.add(txtLogSwitch);
        layout.setRows(layout.getRows()+1);
        
        //Setting Delete Archive
        JLabel lblDelArchive = new JLabel("Standby Delete Archive(optional)", SwingConstants.RIGHT);
        contentPane.add(lblDelArchive);
        txtDelArchive = new JTextField();
        txtDelArchive.setHorizontalAlignment(JTextField.LEFT);
        // Optional like the filename field; an empty value is still written as an empty property.
        txtDelArchive.setText(props.getProperty("DeleteArchive"));
        contentPane.add(txtDelArchive);
        layout.setRows(layout.getRows()+1);
        
        //Setting Delay
        JLabel lblDelay = new JLabel("Standby Delay", SwingConstants.RIGHT);
        contentPane.add(lblDelay);
        txtDelay = new JTextField();
        txtDelay.setHorizontalAlignment(JTextField.LEFT);
        txtDelay.setText(props.getProperty("Delay"));
        contentPane.add(txtDelay);
        layout.setRows(layout.getRows()+1);
        
        //Add Save Button
        JButton btnSave = new JButton("Save");       
        // Added after all label/field pairs, so Save and Exit fill the last grid row side by side.
        contentPane.add(btnSave);
        
        //Add Exit Button
        JButton btnExit = new JButton("Exit");        
        contentPane.add(btnExit);
        
        //Button Action Listener
        btnExit.addActionListener(new ActionAdapter() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        // Every click rebuilds and rewrites the whole file from the current form contents.
        btnSave.addActionListener(new ActionAdapter() {
            public void actionPerformed(ActionEvent e) {
                saveConfig();
            }
        });
	}
	
	/**
	 * Checks each required field on its own, showing one dialog per empty field. An empty field's
	 * key is simply left out, and the file is still written. For example, a blank User field
	 * produces a file without a User key, so the next launch shows User empty.
	 */
	private void saveConfig() {

		boolean error = false;
		// A fresh object rather than the loaded one, so the saved file holds only the keys set
		// below and drops any others that were in the old file.
		Properties props = new Properties();

        if (txtStbyName.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Name is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyName", txtStbyName.getText().trim());
		}
        
        if (txtUser.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "User is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("User", txtUser.getText().trim());
		}
        
        //Encrypt the password before storing it
        char passcode[] = { 'P', 'A', 'S', 'S', 'C', 'O', 'D', 'E' };
        // getPassword returns char arrays; they are copied into Strings so they can be trimmed and
        // compared.
        char pass1[] = password.getPassword();
        char pass2[] = password1.getPassword();
        String strPass = String.copyValueOf(pass1);
        String strPass2 = String.copyValueOf(pass2);
        // Blankness is tested on trimmed text, but the match test and the stored value use the
        // untrimmed text, so "abc " and "abc" count as different.
        if (strPass.trim().length() == 0 || strPass2.trim().length() == 0 || strPass.equals(strPass2) == false) {
			JOptionPane.showMessageDialog(this, "Password is empty or does not match!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			try {
	        	// The untrimmed password is encrypted with the passcode, and only the encrypted
	        	// form goes into the file.
	        	props.setProperty("Password", Password.encrypt(strPass, passcode));
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}

        if (txtPrimaryWorkingDir.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Primary Working Directory is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("PrimaryWorkingDir", txtPrimaryWorkingDir.getText().trim());
		}
        
        if (txtPrimary.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Primary Database is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("PrimaryDB", txtPrimary.getText().trim());
		}

        if (txtStbyHost.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Host is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyHost", txtStbyHost.getText().trim());
		}
        
        if (txtStandbyWorkingDir.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Working Directory is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyWorkingDir", txtStandbyWorkingDir.getText().trim());
		}
        
        if (txtStbySid.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby SID is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbySID", txtStbySid.getText().trim());
		}

        if (txtStbyOraHome.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Oracle Home is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyOraHome", txtStbyOraHome.getText().trim());
		}
        
        if (txtStbyArchDest.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Archive Directory is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyArchDest", txtStbyArchDest.getText().trim());
		}
        
        if (txtStandby.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Database is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("StandbyDB", txtStandby.getText().trim());
		}
        
        // Stored without a check, possibly as an empty string, because this field is optional.
        props.setProperty("FilenameConvert", txtFileConvertion.getText().trim());

        if (txtLogSwitch.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Primary Log Switch is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("LogSwitch", txtLogSwitch.getText().trim());
		}
        
        // Also optional and stored without a check, like FilenameConvert.
        props.setProperty("DeleteArchive", txtDelArchive.getText().trim());
        
        if (txtDelay.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Standby Delay is empty!", "Error", JOptionPane.ERROR_MESSAGE);
			error = true;
		} else {
			props.setProperty("Delay", txtDelay.getText().trim());
		}
		
		try {
			// Rebuilds the same relative path as the constructor and replaces the file's previous
			// contents.
			FileOutputStream out = new FileOutputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
			// A null comment argument means store writes only its timestamp comment line before
			// the entries.
			props.store(out, null);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If writing fails, the method returns here, so neither result message below is shown.
			JOptionPane.showMessageDialog(this, "Configuration cannot be saved!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Reached only after a successful write; error being true means at least one required key
		// was left out of the file just written.
		if (error) {
			JOptionPane.showMessageDialog(this, "Configuration has been saved with error.");
		} else {
			JOptionPane.showMessageDialog(this, "Configuration has been saved.");
		}
	}
	
	/**
	 * Builds the frame and shows it; the program keeps running until the window is closed or Exit
	 * is pressed, both of which call System.exit.
	 */
	public static void main(String args[]) {
        gui mainFrame = new gui();
        mainFrame.setVisible(true);
	}
}
