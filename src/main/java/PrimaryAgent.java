/*
 * Ships each newly archived redo log from the primary Oracle database to the standby host, and
 * keeps its progress in a key/value table on the primary that it shares with the standby agent.
 * main sends all output to a log file, loads the settings once, then runs DBAgent over and over.
 * DBAgent connects and seeds the progress keys. Each second it then writes a heartbeat, compares
 * the newest archived sequence with last_sent_seq and calls pushArchive for the next missing log.
 * The connection, dbproperty and the settings are static state shared by these methods. A
 * StopAgent file ends the process, and any exception ends the pass so main can reconnect.
 */
import PBE.Password;

import db.DBProperty;

import java.io.BufferedOutputStream;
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

import oracle.jdbc.OracleDriver;

import osd.windows.Util;

public class PrimaryAgent {

   /**
    * Filled once by getProperties and read by every later call; standbyName also names the table
    * meien_<standbyName> that the heartbeat writes to.
    */
   static String standbyName;
   static String user;
   static String password;
   static String primaryDatabase;
   static String standbyHost;
   static String standbyArchDest;
   
   static int failCount = 3;
   /**
    * Counts DBAgent runs that ended in an exception and is set back to 0 after every completed
    * loop pass.
    */
   static int failCounter;
   static Connection primaryConn;
   static DBProperty dbproperty;
   /**
    * Heartbeats between forced log switches; 0 or less turns forced switches off.
    */
   static int logSwitch;
   /**
    * Current log file name; checkAgentLog replaces it once the file grows too large.
    */
   static String agentLog = "PrimaryAgent.log";
    
   /**
    * Opens primaryConn through the thin driver, with the PrimaryDB value placed after "@" as the
    * connect string; the SYS account gets the sysdba logon role, as Oracle requires for SYS.
    */
   static void DBConnect() throws SQLException {
      Properties info = new Properties();
      info.put("user", user);
      info.put("password", password);  
      if ( user.equalsIgnoreCase("SYS") )
         info.put("internal_logon", "sysdba");
   
      primaryConn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(primaryDatabase).toString(), info);
      System.out.println("\n\nPrimary Agent is now running.");
   }
    
   /**
    * Any error on close is printed and ignored, including a null connection after a failed
    * connect, so that main's loop can try again.
    */
   static void DBDisconnect() {
      try {
         primaryConn.close();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   //
   // Get all the default properties from standby.properties file in the ../common directory.
   // values are stored as java.util.Properties.
   //
   static void getProperties() throws Exception {
   
      // Fixed passcode given to Password.decrypt to turn the stored Password value back into the
      // login password.
      char[] passcode = {'P','A','S','S','C','O','D','E'};
   
      Properties props = new Properties();
      // The path is relative to the working directory, so the agent has to be started from a
      // folder that sits beside common.
      FileInputStream in = new FileInputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
      props.load(in);
      in.close();
      standbyName = props.getProperty("StandbyName");
      user = props.getProperty("User");
      password = Password.decrypt(props.getProperty("Password"), passcode);
      primaryDatabase = props.getProperty("PrimaryDB");
      standbyHost = props.getProperty("StandbyHost");
      standbyArchDest = props.getProperty("StandbyArchDest");
      // LogSwitch must be a whole number; if it is missing or not numeric, parseInt throws and
      // main ends before the loop starts.
      logSwitch = Integer.parseInt(props.getProperty("LogSwitch"));         
   }
 
   //
   // Stop the agent when a StopAgent file is present
   //
   static void checkStop() {
      // The file is deleted before exit so that the next start is not stopped at once; the status
      // write is best-effort because the connection may be down.
      File f = new File("StopAgent");
      if ( f.exists() ) {
         f.delete();
         try {
            dbproperty.setDBProperty("primary_status", "stop");
         } catch (Exception e) {
            e.printStackTrace();
         }
      System.out.println("Primary Agent Stops");
         System.exit(0);
      }
   }
  
   static void checkAgentLog() {
      File f = new File(agentLog);
   	// Past 200000 bytes, output moves to a new file named after primary_last_seq, such as
   	// PrimaryAgent_105.log. The old file is left in place, and a failure leaves output going where
   	// it was.
   	if ( f.length() > 200000 ) {
         try {
            agentLog = new StringBuffer("PrimaryAgent_").append(dbproperty.getDBProperty("primary_last_seq")).append(".log").toString();
   	      f = new File(agentLog);
           	PrintStream printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)),true);
   	      System.setErr(printStream);
   	      System.setOut(printStream);
         } catch (Exception e) { e.printStackTrace(); }
        	System.gc();
   		}
   }
 
   //
   // Tell standby agent that primary is running properly
   //
   static void setLastHeartbeat() throws SQLException {
   
      // Updates first and inserts only when no row matched, so the heartbeat key is created once
      // and then kept current; the time comes from the database clock as text.
      PreparedStatement pstmt = primaryConn.prepareStatement(new StringBuffer("update meien_").append(standbyName).append(" set value=to_char(sysdate,'yyyy/mm/dd hh24:mi:ss')").append(" where key='primary_last_heartbeat'").toString());
      int rowCount = pstmt.executeUpdate();
   
      if ( rowCount == 0 ) {
         pstmt.close();
         pstmt = primaryConn.prepareStatement(new StringBuffer("insert into meien_").append(standbyName).append("(key,value) values ('primary_last_heartbeat',to_char(sysdate,'yyyy/mm/dd hh24:mi:ss'))").toString() );
         pstmt.execute();
      }       
      pstmt.close();
   }
 
   //
   // Main section of primary archive log agent
   //
   static void DBAgent() {
  
   	int lastSentSeq;
      int lastArchivedSeq;      
      int heartBeats;
   
      try {
         checkStop();
         checkAgentLog();
         DBConnect();
         dbproperty = new DBProperty(primaryConn, standbyName);
         dbproperty.setDBProperty("primary_status", "running");
   
         // Prepared once and run again on every pass; if no log is archived yet, the SQL NULL
         // reads as 0 through getInt.
         PreparedStatement pstmt1 = primaryConn.prepareStatement("select max(sequence#) from v$archived_log");
         ResultSet rset1 = pstmt1.executeQuery();
         rset1.next();
         lastArchivedSeq = rset1.getInt(1);
         rset1.close();
   
         // A failed read of last_sent_seq is treated as a first run: the key is seeded with the
         // newest archived sequence, so older logs are never shipped.
         try {
            dbproperty.getDBProperty("last_sent_seq");
         } catch (SQLException e) { dbproperty.setDBProperty("last_sent_seq",Integer.toString(lastArchivedSeq)); }
         dbproperty.setDBProperty("primary_last_seq",Integer.toString(lastArchivedSeq));
       
         heartBeats = 0;
      
         while ( true ) {
            setLastHeartbeat(); 
            checkStop();
   	      checkAgentLog();
            rset1 = pstmt1.executeQuery();
            rset1.next();
            lastArchivedSeq = rset1.getInt(1);
            rset1.close();
   
            lastSentSeq = Integer.parseInt(dbproperty.getDBProperty("last_sent_seq"));
            // Only one log is shipped per pass, the one after the last sent; with 105 archived and
            // 102 sent, this pass pushes 103, and the next two passes push 104 and 105.
            if ( lastArchivedSeq > lastSentSeq ) {
               pushArchive(lastSentSeq+1); 
               dbproperty.setDBProperty("primary_last_seq",Integer.toString(lastArchivedSeq));
            }
         
            if ( logSwitch > 0 ) {
               // The count must pass logSwitch before a switch happens: with 60, the first switch
               // comes on pass 62, then on every 61st pass after the reset.
               if ( heartBeats > logSwitch ) {
                  heartBeats = 0;      
                  Statement stmt = primaryConn.createStatement();
                
                  stmt.execute("alter system switch logfile");
                  stmt.close();
               }
               heartBeats++;
            }
            // Reached only when the whole pass ran without error.
            failCounter = 0;  // Reset failCounter
            Thread.sleep(1000);
         }
      } catch (Exception e) {
         // Any exception, from the connect or from any pass, ends DBAgent; main then waits,
         // disconnects and calls it again.
         failCounter++;
         e.printStackTrace();
      }  
   }    
    
   /**
    * Looks up the archived file name for seq, then retries Util.pushFile every second until it
    * returns 0, checking for a stop file between tries. last_sent_seq moves only after a
    * successful push, so an interrupted push is repeated for the same sequence.
    */
   static void pushArchive(int seq) throws SQLException, InterruptedException {
      Statement stmt = primaryConn.createStatement();
      ResultSet rset = stmt.executeQuery(new StringBuffer("select name from v$archived_log where sequence#=").append(seq).toString());
      rset.next();
      String archive = rset.getString(1);
      stmt.close();
        
      while ( Util.pushFile(archive,standbyHost,standbyArchDest) != 0 ) {
         Thread.sleep(1000); 
         checkStop();
      }
   
   	dbproperty.setDBProperty("last_sent_seq",Integer.toString(seq));
   }
    
   /**
    * Output goes to PrimaryAgent.log from the start, the settings are read once, and after every
    * failure there is a 20-second pause and a disconnect before reconnecting.
    */
   public static void main(String args[]) throws Exception { 
   // Create a log file
   	File f = new File(agentLog);
   	PrintStream printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)),true);
   	System.setErr(printStream);
   	System.setOut(printStream);
   	printStream = null;
   
      DriverManager.registerDriver(new OracleDriver());
      getProperties();
      failCounter = 0;
    
      while ( true ) {
         DBAgent();
         Thread.sleep(20000);
         DBDisconnect();
      }
   }
}
