/*
 * Applies logs shipped from the primary to the standby database by running recovery, and reports
 * its state in the key/value table on the primary that it shares with the primary agent. main
 * redirects output, reads the settings once and runs DBAgent over and over. DBAgent keeps
 * connections to both databases and heartbeats each second. Every delay passes it compares
 * last_sent_seq with the newest sequence applied on the standby. When the standby is behind, it
 * disconnects, runs RunCmd.recover and reconnects. If recovery did not advance, it lowers
 * last_sent_seq so the primary agent sends the log again. A StopAgent file ends the process.
 */
import PBE.Password;

import db.DBProperty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import osd.RunCmd;

public class StandbyAgent {

   static int failCount = 3;
   /**
    * Counts DBAgent runs that ended in an exception; it is set back to 0 after each completed pass
    * and printed on failure.
    */
   static int failCounter;
   static String password;
   static Connection primaryConn;
   static String primaryDatabase;
   static Connection standbyConn;
   static String standbyDatabase;
   static String standbyName;
   static String standbySID;
   static String standbyOraHome;
   static String user;
   static DBProperty dbproperty;
   /**
    * Archive files are deleted after a recovery only when this equals "Yes", ignoring case.
    */
   static String deleteArchive;
   /**
    * Number of loop passes between recovery checks; it must parse as an integer.
    */
   static int delay;
   /**
    * Current log file name; checkAgentLog swaps it once the file passes the size limit.
    */
   static String agentLog = "StandbyAgent.log";
   
   static void checkStop() {
      // The file is deleted before exit so that the next start is not stopped at once; the status
      // write is best-effort.
      File f = new File("StopAgent");
      if ( f.exists() ) {
         f.delete();
         try {
            dbproperty.setDBProperty("standby_status", "stop");
         } catch (Exception e) {
            e.printStackTrace();
         }
         System.out.println("Standby Agent Stops");
         System.exit(0);
      }
   }
   
   static void checkAgentLog() {
      File f = new File(agentLog);
   	// Past 200000 bytes, output moves to a file named after standby_last_seq, such as
   	// StandbyAgent_104.log; a failure leaves output where it was.
   	if ( f.length() > 200000 ) {
         try {
            agentLog = new StringBuffer("StandbyAgent_").append(dbproperty.getDBProperty("standby_last_seq")).append(".log").toString();
   	      f = new File(agentLog);
           	PrintStream printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)),true);
   	      System.setErr(printStream);
   	      System.setOut(printStream);
         } catch (Exception e) { e.printStackTrace(); }
        	System.gc();
   		}
   }
 
   static void DBAgent() {
   
      int standbyCurLog, primaryCurLog;
      PreparedStatement pstmt2;
      ResultSet rset2;
      int heartBeats;
   
      try {
         // Recovery runs once before connecting, so logs that arrived while the agent was down are
         // applied before the first check.
         RunCmd.recover(standbySID, standbyOraHome);
         checkStop();
         checkAgentLog();
         DBConnect();
         dbproperty = new DBProperty(primaryConn, standbyName);
         dbproperty.setDBProperty("standby_status", "running");
    
         // The highest sequence in v$log_history is taken as the last log applied on the standby,
         // and it is published as standby_last_seq.
         pstmt2 = standbyConn.prepareStatement("select max(sequence#) from v$log_history");
         rset2 = pstmt2.executeQuery();
         rset2.next();
         standbyCurLog = rset2.getInt(1);
         rset2.close();
         dbproperty.setDBProperty("standby_last_seq",Integer.toString(standbyCurLog));
         
         heartBeats = 0;
      
         while ( true ) {
            // Tell primary agent that standby is running properly.
            setLastHeartbeat(); 
            checkStop();
   	      checkAgentLog();
   
            primaryCurLog = Integer.parseInt(dbproperty.getDBProperty("last_sent_seq"));
   
            // With Delay 30, the first check happens on pass 31 and then on every 30th pass; with
            // 0 or less, every pass checks.
            if ( heartBeats >= delay ) {
               heartBeats = 0;   
               // The standby is behind when the primary agent has sent a higher sequence than the
               // standby has applied.
               if ( primaryCurLog > standbyCurLog ) {
                  // Primary log switched. So close database and do recovery.
                  System.out.print("\nPrimary log switched");
                  dbproperty.setDBProperty("standby_status", "recover");
                  // Close connections before recovery
                  DBDisconnect();
                  RunCmd.recover(standbySID, standbyOraHome);
                  DBConnect();
                  dbproperty = new DBProperty(primaryConn, standbyName);
                  // Check if recover was successful and update log numbers
                  pstmt2 = standbyConn.prepareStatement("select max(sequence#) from v$log_history");
                  rset2 = pstmt2.executeQuery();
                  rset2.next();
                  standbyCurLog = rset2.getInt(1);
                  rset2.close();
              
                  // If recovery did not pass the old standby_last_seq, last_sent_seq is set one
                  // below the applied sequence. For example, with 104 applied it becomes 103, so
                  // the primary agent pushes 104 again and then moves on. standbyCurLog stays as
                  // read, so the next check tries again.
                  if ( standbyCurLog <= Integer.parseInt(dbproperty.getDBProperty("standby_last_seq")) )
                     // Recover failed. Tell primary agent to resend recover log. 
                     dbproperty.setDBProperty("last_sent_seq",Integer.toString(standbyCurLog-1));
                  else      
                     dbproperty.setDBProperty("standby_last_seq",Integer.toString(standbyCurLog));
               
                  dbproperty.setDBProperty("standby_status", "running");
                  // Delete standby archive logs.
                  if ( deleteArchive.compareToIgnoreCase("Yes") == 0 ) doDeleteArchive();
               }
            }
            // Reached only when the whole pass ran without error.
            failCounter = 0;     // Reset failCounter
            heartBeats++;
            Thread.sleep(1000);
         }
      } catch (Exception e) {
         // Any exception ends DBAgent; main disconnects, waits and calls it again, and that call
         // starts with a fresh recovery.
         failCounter++;
         e.printStackTrace();
         System.out.print(new StringBuffer("\n\nfail count=").append(failCounter).toString());
      }  
   }    
   
   /**
    * Reads log_archive_dest from the standby's parameters and empties that directory; a
    * SQLException reaches DBAgent and ends the pass.
    */
   static void doDeleteArchive() throws SQLException {
   
      // Get log_archive_dest
      Statement stmt = standbyConn.createStatement();
      ResultSet rset = stmt.executeQuery("select value from v$parameter where name='log_archive_dest'");
      rset.next();
      String logArchiveDest = rset.getString(1);
      rset.close();
      stmt.close();
   
      emptyDir(logArchiveDest);
   }
   
   /**
    * Deletes every entry whose name does not start with a dot. list returns null for a path that
    * is not a readable directory, and then nothing happens. A failed delete, such as on a
    * non-empty subfolder, is ignored.
    */
   static void emptyDir(String dir) {
      File  d = new File(dir);
      FilenameFilter filter = new FilenameFilter() {
         public boolean accept(File dir, String name) {
            return (!name.startsWith("."));
         }
      };
   
      String[] children = d.list(filter);
      if ( children != null ) {
         for ( int i=0; i<children.length; i++ ) {
            File f = new File(new StringBuffer(dir).append(File.separator).append(children[i]).toString());
            f.delete();
         }
      }
   }
    
   /**
    * The same credentials open both connections; the primary is opened first, so a failure there
    * leaves the standby connection unopened.
    */
   static void DBConnect() throws SQLException {
      Properties info = new Properties();
      info.put("user", user);
      info.put("password", password);
      
      if ( user.equalsIgnoreCase("SYS") )
          info.put("internal_logon", "sysdba");
    
      primaryConn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(primaryDatabase).toString(), info);
      standbyConn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(standbyDatabase).toString(), info);
      System.out.println("\n\nStandby Agent is now running.");
   }
   
   static void DBDisconnect() {
      try {
         primaryConn.close();
         standbyConn.close();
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
      // folder beside common.
      FileInputStream in = new FileInputStream(new StringBuffer("..").append(File.separator).append("common").append(File.separator).append("standby.properties").toString());
      props.load(in);
      in.close();
      standbyName = props.getProperty("StandbyName");
      user = props.getProperty("User");
      password = Password.decrypt(props.getProperty("Password"), passcode);
      primaryDatabase = props.getProperty("PrimaryDB");
      standbyDatabase = props.getProperty("StandbyDB");
      deleteArchive = props.getProperty("DeleteArchive");
      // A missing or non-numeric Delay makes parseInt throw, and main ends before the loop starts.
      delay = Integer.parseInt(props.getProperty("Delay"));
      standbySID = props.getProperty("StandbySID");
      standbyOraHome = props.getProperty("StandbyOraHome");
   }
    
   /**
    * Unlike the primary agent, this one disconnects right after a failure and only then waits 20
    * seconds before running DBAgent again.
    */
   public static void main(String args[]) throws Exception, InterruptedException { 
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
         DBDisconnect();
         Thread.sleep(20000);
      }
   }
   
   //
   // Tell primary agent that standby is running properly
   //
   static void setLastHeartbeat() throws SQLException {
   
      // Writes standby_last_heartbeat into the shared table on the primary: it updates first and
      // inserts only when no row matched, so the key exists once, and the time comes from the
      // database clock as text.
      PreparedStatement pstmt = primaryConn.prepareStatement(new StringBuffer("update meien_").append(standbyName).append(" set value=to_char(sysdate,'yyyy/mm/dd hh24:mi:ss')").append(" where key='standby_last_heartbeat'").toString());
      int rowCount = pstmt.executeUpdate();
   
      if ( rowCount == 0 ) {
         pstmt.close();
         pstmt = primaryConn.prepareStatement(new StringBuffer("insert into meien_").append(standbyName).append("(key,value) values ('standby_last_heartbeat',to_char(sysdate,'yyyy/mm/dd hh24:mi:ss'))").toString() );
         pstmt.execute();
      }
   
      pstmt.close();
   }
}
