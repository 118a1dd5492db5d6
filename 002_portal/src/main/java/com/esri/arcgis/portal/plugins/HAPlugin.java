/*
 * Runs a background monitor that decides whether this node's local database should act as master
 * or standby, and then moves the node into that role. The intended role comes from a master-host
 * file and a servers file under the content directory. The current role comes only from whether a
 * failover configuration file exists in the database directory. When the two differ, the node is
 * promoted (HA files, connect string and connector XML rewritten, database restarted) or rebuilt
 * as a standby by a generated script. The node agent drives the lifecycle: load sets the poll
 * interval, start launches the daemon thread, and stop halts the web server and the database in
 * parallel. Paths, keys and messages come from string tables decoded once in static initializers,
 * and many methods sample ProcessMonitor.exitFlag on entry.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.Messages;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.util.TemplateEditor;
import com.esri.arcgis.portal.util.TomcatUtil;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Monitors whether the local server should act as master or standby database node
 * and promotes or demotes it accordingly.
 */
public class HAPlugin implements NodeAgentPlugin {
  /**
   * Names of files, folders and property keys, plus the three role values. Each is assigned
   * exactly once in the static block below through decodeString, which interns its result. The
   * role constants can therefore be compared with == against the values that getCurrentRole and
   * resolveRole return.
   */
  private static final String haFolderName;
  private static final String masterHostFileName;
  private static final String serversFileName;
  private static final String contentFolderName;
  private static final String masterRole;
  private static final String standbyRole;
  private static final String unknownRole;
  private static final String serversKey;
  private static final String masterKey;
  private static final String dbConfigFileName;
  private static final String dbHostKey;
  private static final String dbPasswordKey;
  private static final String dbPasswordEncryptedKey;
  private static final String dbUserKey;
  private static final String dbDecryptedPasswordKey;
  private static final String indexSecretKey;
  private static final String indexEncryptedFlagKey;
  private static final String haScriptName;
  private static final String toolsDirName;
  private static final String haTemplateDirName;
  private static final String configFileName;
  private static final String sharedKeyProperty;
  private static final String sharedKeyEncryptedFlag;
  private static final String webAdaptorNameKey;
  private static final String webAdaptorMachineKey;
  private static final String tokenConfigKey;
  private static final String localJdbcUrl;
  private static final String dbConnectionFileName;
  private static final String indexClusterConfigFileName;
  private static final String indexClusterBackupFileName;
  private static final String backupDirName;

  /**
   * Taken from the agent context in load. Every logging method dereferences it, so load must run
   * before start, stop or any of the public helpers.
   */
  private Logger logger = null;
  private static final Cryptographer cryptographer;
  /**
   * Written by start and stop on the caller's thread and read by the monitor thread at the top of
   * each pass; volatile makes the write visible without locking. It is only checked between
   * passes, so the thread can take up to one poll sleep to notice a stop.
   */
  private volatile boolean stopRequested = false;
  private Map<String, String> properties = null;
  /**
   * Sleep between monitor passes, in milliseconds. load replaces it with the configured number of
   * minutes, so a setting of 5 gives 5*60*1000 = 300000 ms.
   */
  private long pollIntervalMillis = 60000L; // defaults to 1 minute
  /**
   * Lookup table filled by the static block. Code refers to its entries by fixed position, so
   * inserting or removing an encoded entry shifts the meaning of every later index used in this
   * class.
   */
  private static final String[] strings;

  // Strings are stored XOR-masked and decoded once at class initialisation.
  static {
    // Each named constant is decoded independently of the others, so the order of these
    // assignments has no effect on their values.
    indexEncryptedFlagKey = decodeString("");
    sharedKeyProperty = decodeString("");
    haTemplateDirName = decodeString("");
    unknownRole = decodeString("");
    contentFolderName = decodeString("");
    sharedKeyEncryptedFlag = decodeString("");
    dbConfigFileName = decodeString("");
    masterRole = decodeString("");
    dbConnectionFileName = decodeString("");
    indexSecretKey = decodeString("");
    toolsDirName = decodeString("");
    indexClusterConfigFileName = decodeString("");
    standbyRole = decodeString("");
    configFileName = decodeString("");
    dbPasswordKey = decodeString("");
    localJdbcUrl = decodeString("");
    dbDecryptedPasswordKey = decodeString("");
    webAdaptorMachineKey = decodeString("");
    indexClusterBackupFileName = decodeString("");
    dbPasswordEncryptedKey = decodeString("");
    masterKey = decodeString("");
    haFolderName = decodeString("");
    dbUserKey = decodeString("");
    masterHostFileName = decodeString("");
    haScriptName = decodeString("");
    backupDirName = decodeString("");
    serversFileName = decodeString("");
    webAdaptorNameKey = decodeString("");
    dbHostKey = decodeString("");
    tokenConfigKey = decodeString("");
    serversKey = decodeString("");

    // Holds 167 entries, positions 0 to 166. The highest position referenced anywhere in the class
    // is 166, so the array must keep at least this length.
    String[] encoded = {
      /* 0 */ "", "", "", "", "", "", "", "", "", "",
      /* 10 */ "", "", "", "", "", "", "", "", "", "",
      /* 20 */ "", "", "", "", "", "", "", "", "", "",
      /* 30 */ "", "", "", "", "", "", "", "", "", "",
      /* 40 */ "", "", "", "", "", "", "", "", "", "",
      /* 50 */ "", "", "", "", "", "", "", "", "", "",
      /* 60 */ "", "", "", "", "", "", "", "", "", "",
      /* 70 */ "", "", "", "", "", "", "", "", "", "",
      /* 80 */ "", "", "", "", "", "", "", "", "", "",
      /* 90 */ "", "", "", "", "", "", "", "", "", "",
      /* 100 */ "", "", "", "", "", "", "", "", "", "",
      /* 110 */ "", "", "", "", "", "", "", "", "", "",
      /* 120 */ "", "", "", "", "", "", "", "", "", "",
      /* 130 */ "", "", "", "", "", "", "", "", "", "",
      /* 140 */ "", "", "", "", "", "", "", "", "", "",
      /* 150 */ "", "", "", "", "", "", "", "", "", "",
      /* 160 */ "", "", "", "", "", "", ""
    };
    // Decodes into a fresh array and only then publishes it to the final field, so no partly
    // filled table is ever visible through strings.
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decodeString(encoded[index]);
    }
    strings = decoded;
    // One Cryptographer, created after the tables, is shared by every instance and thread for the
    // encrypt and decrypt calls on passwords and keys read from the HA and portal properties.
    cryptographer = new Cryptographer();
  }

  /**
   * Each character is XORed with one of five masks chosen by its position modulo 5. Position 7,
   * for example, has remainder 2 and uses mask 20. XOR with the same mask restores the input, so
   * the routine is symmetric. The result is interned, giving equal decoded values one shared
   * instance.
   */
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 29;
          break;
        case 1:
          mask = 109;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 111;
          break;
        default:
          mask = 54;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Same position-modulo-5 XOR scheme as decodeString but with its own mask cycle; position 3, for
   * example, uses 94. Only the monitor thread's table is decoded with it, so entries cannot be
   * moved between the two tables.
   */
  private static String decodeMonitorString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 27;
          break;
        case 1:
          mask = 7;
          break;
        case 2:
          mask = 49;
          break;
        case 3:
          mask = 94;
          break;
        default:
          mask = 111;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  @Override
  public String getName() {
    // Plugin name reported to the node agent, taken from table position 29.
    return strings[29];
  }

  @Override
  public boolean isPeriodicTask() {
    // The agent does not schedule this plugin. start launches its own long-running thread instead,
    // and getPeriodicInterval returns 0 to match.
    return false;
  }

  @Override
  public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
    this.properties = props;
    this.logger = ctx.getLogger();
    if (props.containsKey(strings[100])) {
      // The configured value is in minutes: "2" becomes 2*60*1000 = 120000 ms. A non-numeric value
      // makes Long.parseLong throw NumberFormatException out of load. A huge value wraps around in
      // the long multiplication.
      pollIntervalMillis = Long.parseLong(props.get(strings[100]))*60l*1000l;
    }
  }

  @Override
  public void install() throws NodeAgentException {
  }

  @Override
  public void start() throws NodeAgentException {
    // Clearing the flag lets a stopped plugin start again. Every call creates a new thread, so two
    // start calls without a stop between them leave two monitors sharing this one flag.
    this.stopRequested = false;
    try {
      HaMonitorThread haMonitorThread = new HaMonitorThread();
      // Daemon thread, so the monitor alone never keeps the JVM running.
      haMonitorThread.setDaemon(true);
      haMonitorThread.start();
    } catch (Exception ex) {
      // Thread creation failures are logged and rethrown wrapped, so the agent always receives a
      // NodeAgentException.
      this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { strings[111] + ex.getLocalizedMessage() });
      throw new NodeAgentException(ex);
    }
  }

  /**
   * Stops the web server and the database in parallel, killing remaining processes if they
   * do not finish in time.
   */
  @Override
  public void stop() throws NodeAgentException {
    // Set first so the monitor thread ends at its next pass instead of acting on processes that
    // are being stopped below.
    this.stopRequested = true;

    // Deletes any pending termination request, which the monitor loop would otherwise read and use
    // to kill processes.
    File terminationFile = PathFinder.getProcessTerminationFile();
    if (terminationFile.exists()) {
      terminationFile.delete();
    }
    
    try {
      this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_PROCESS_MON.message() });

      // Count of two, one per stop task. Each task counts down in its finally block, so a task
      // that throws still releases the wait below.
      final CountDownLatch countDownLatch = new CountDownLatch(2);
      
      final Runnable stopWebServer = new Runnable() {
        @Override
        public void run() {
          try {
            logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_WEB_SERVER.message() });
            stopWebServer();
          } catch (Exception ex) {
            // Thrown on the worker thread, so it goes to that thread's uncaught-exception handling
            // and never reaches stop. stop only notices a failing task through the latch timing.
            throw new RuntimeException(ex);
          } finally {
            countDownLatch.countDown();
          }
        }
      };
      
      // The web server and the database stop concurrently on separate daemon threads, so a slow
      // shutdown of one does not hold up the other.
      Thread t1 = new Thread(stopWebServer);
      t1.setDaemon(true);
      t1.start();
      
      final Runnable stopDatabase = new Runnable() {
        @Override
        public void run() {
          try {
            logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_DATABASE.message() });
            stopDatabase();
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          } finally {
            countDownLatch.countDown();
          }
        }
      };
      
      Thread t2 = new Thread(stopDatabase);
      t2.setDaemon(true);
      t2.start();      
      
      // Waits 10 units of NodeAgent.THREAD_KILL_WAIT_TIME_UNITS. A false result means at least one
      // task has not counted down yet.
      boolean countReached = countDownLatch.await(10L, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS);
      
      if (!countReached) {
        this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { strings[115] });
        // Fallback when either task is still running: every process recorded in the pid files is
        // killed.
        ProcessUtil.killProcessesFromPidFiles();
      }
      
      this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[114] });
    } catch (Exception ex) {
      // Reached on an interrupted await or a logging failure; the error is logged and wrapped for
      // the agent.
      this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { Messages.PROCESS_MON_FAILED_TO_STOP.message() + " " + ex.getLocalizedMessage() });
      throw new NodeAgentException(ex);
    }
  }

  /**
   * When service is uninstalled, make sure we stop the managed processes.
   */
  @Override
  public void uninstall() throws NodeAgentException {
    // Reusing stop means uninstall also clears the termination file and kills leftover processes
    // when the stop tasks run out of time.
    this.stop();
  }

  @Override
  public long getPeriodicInterval() {
    // Zero interval, consistent with isPeriodicTask returning false.
    return 0;
  }
  
  /**
   * Starts the database if its data directory is not empty
   * @throws Exception
   */
  private void startDatabase() throws Exception 
  {
    ConfigManager cm = new ConfigManager();
    
    String dataDir = cm.getDBDir();
    File[] files = new File(dataDir).listFiles();
    // listFiles returns null for a missing or unreadable directory and an empty array for an empty
    // one. Both cases return without starting, so an uninitialised data directory never gets a
    // server. Callers such as resetDBConnection and configureDbMaster get this quiet return too.
    if (files == null || files.length <= 0)
      return;  
  
    int port = cm.getDBPort();
    // The server log goes to a subfolder of the log directory, created on demand before the
    // launch.
    File dir = new File(cm.getLogDir() + File.separator + strings[75]);
    if (!dir.exists())
      dir.mkdirs();
    String logLocation = dir.getAbsolutePath() + File.separator + strings[74];
    
    PostgresUtil.startServer(PathFinder.getDBHomeDir(), dataDir, logLocation, port);
  }
  
  /**
   * Stops the database server and waits until it is no longer running
   * @param dbHomeDir
   * @param dataDir
   * @param dbPort
   * @throws Exception
   */
  public static void stopDBServer(String dbHomeDir, String dataDir, int dbPort) throws Exception 
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    // Builds a shell command run from the database home directory. The port and the data directory
    // are passed among its arguments.
    ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(dbHomeDir, "" + File.separator + 
                                                                strings[53] + File.separator + 
                                                                strings[54], new String[]
                                                                { strings[50], 
                                                                  strings[48], 
                                                                  strings[52], 
                                                                  strings[49], 
                                                                  strings[51] + 
                                                                  dbPort + "", 
                                                                  strings[47], 
                                                                  dataDir});
    
    File logFile = new File(dbHomeDir + File.separator + strings[55]);
    
    // Standard error is merged into standard output, and both are appended to a log file in the
    // database home, so successive stops accumulate in one log.
    pb.redirectErrorStream(true);
    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Blocks until the command process exits.
    ProcessUtil.waitForProcessExec(pb, baos);
    baos.flush();
    baos.close();

    // Polls every 500 ms until the server reports it is no longer running, with no deadline. The
    // loop ends early only when the exit flag was already set on entry, and then only after the
    // first sleep.
    while (PostgresUtil.isServerRunning(dbHomeDir, dataDir, dbPort))
    {
      Thread.sleep(500);
      if (cancel)
        break;
    }
    
    Thread.sleep(5000); // wait for process and locks to disappear
  }
  
  /**
   * Reads host and password entries from the database failover configuration
   * @return
   * @throws Exception
   */
  private Map<String, String> readDbProperties() throws Exception
  { 
    // The exit flag is sampled once on entry. With the failover configuration absent, an empty map
    // is returned, and isLocalMaster treats an empty map as an error.
    boolean cancel = ProcessMonitor.exitFlag != 0;
    Map<String, String> dbLogon = new HashMap<String, String>();
      ConfigManager config = new ConfigManager();
      File dbConfigFile = new File(config.getDBDir(), HAPlugin.dbConfigFileName);
      if (dbConfigFile.exists()) 
      {  
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[3] });
        FileInputStream fis = new FileInputStream(dbConfigFile);
        try 
        {
          Properties dbConfig = new Properties();
          dbConfig.load(fis);
          // Matches of the regular expression strings[1] are removed from the strings[2] property
          // value, and the rest is split on single spaces into separate parameters.
          String [] params = dbConfig.getProperty(strings[2])
              .replaceAll(strings[1], "").split(" ");

          for(String param : params) 
          {  
            // Each parameter is split. When its first piece equals strings[0] or strings[4],
            // ignoring case, the trimmed second piece is stored under that key, and a later
            // duplicate overwrites an earlier one.
            String [] str = param.split("");
            if (str[0].equalsIgnoreCase(strings[0]))
            {
                dbLogon.put(strings[0], str[1].trim());
                if (!cancel) 
                  continue;
            }
            if (str[0].equalsIgnoreCase(strings[4]))
                dbLogon.put(strings[4], str[1].trim());
            if (cancel) 
              break;
          }
        } 
        finally 
        {
          // Closing is attempted even after a failed load. Close errors are ignored so they cannot
          // replace the original exception.
          if(fis != null)
          {
            try
            {
              fis.close();
            }
            catch(Exception e)
            {}
          }
        }
      } 
      return dbLogon;
  }
  
  /**
   * stop context store (db)
   * @throws Exception
   */
  private void stopDatabase() throws Exception 
  {
    // Unlike stopDBServer, this returns as soon as PostgresUtil.stopServer does and adds no wait
    // of its own.
    ConfigManager cm = new ConfigManager();
    String dataDir = cm.getDBDir();
    int port = cm.getDBPort();
    PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dataDir, port);
  }
  
  /**
   * start tomcat server
   * 
   * @throws Exception
   */
  private void startWebServer() throws Exception 
  {
    ConfigManager cm = new ConfigManager();
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[86] });
    ProcessUtil.killProcessesFromPidFiles(strings[72]);
    File log = new File(cm.getLogDir() + File.separator + strings[88]);
    if (!log.exists())
        log.mkdirs();
    TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[87] });
  }
  
  /**
   * terminate tomcat server
   * @throws Exception
   */
  private void stopWebServer() throws Exception 
  {
    // Killing the processes in the strings[72] pid files after the stop request ends any web
    // server process that did not exit on its own.
    TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
    ProcessUtil.killProcessesFromPidFiles(strings[72]);
  }
  
  /**
   * Resolve role based on HA files
   * 
   * @throws Exception
   */
  private String resolveRole(File masterNodeFile, String localHost) throws Exception 
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    // Starts as unknown. A host that is neither the master nor in the server list keeps this
    // value.
    String role = unknownRole;
    // readServerList throws when the master host also appears in the list, so a file naming one
    // host in both places fails here instead of being classified. Example: master a, servers b and
    // c; local b resolves to standby, local d to unknown.
    if (masterNodeFile != null && masterNodeFile.exists()) {
      String master = readMasterHost(masterNodeFile);
      String servers = readServerList(masterNodeFile);
      // The master check runs first, so a host found in the master entry resolves to master before
      // the list is consulted.
      if (containsHost(localHost, master))
      {
        role = masterRole;
        if (!cancel) 
          return role;
      }
      if (containsHost(localHost, servers)) 
      {
        role = standbyRole; 
      }
      if (!cancel) 
        return role;
    }
    // Reached when the HA file is missing. The failure is only logged and the unknown role is
    // returned.
    logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
        new String[] { strings[32] + masterNodeFile.getAbsolutePath() });
    return role;
  }
  
  /**
   * Main monitoring loop
   */
  private class HaMonitorThread extends Thread {
    /**
     * Per-thread flag, so the multi-server message is logged once rather than on every pass.
     */
    private boolean startupLogged = false;
    private static final String[] monitorStrings;

    static {
      // Holds 26 entries, positions 0 to 25, decoded with the monitor mask cycle; position 25 is
      // the highest one used.
      String[] encoded = {
        /* 0 */ "", "", "", "", "", "", "", "", "", "",
        /* 10 */ "", "", "", "", "", "", "", "", "", "",
        /* 20 */ "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
        decoded[index] = decodeMonitorString(encoded[index]);
      }
      monitorStrings = decoded;
    }

    @Override
    public void run() {
      // The exit flag is sampled once when the thread starts, not on each pass.
      boolean cancel = ProcessMonitor.exitFlag != 0;
      // Each pass handles a termination request, then the HA role check, then sleeps
      // pollIntervalMillis. Most early continues sleep first as well. The path without HA files
      // continues straight after its own wait of at most 10 s.
      while(!stopRequested) {  
        try  {  
          // check for termination file that indicates it's time to shut services down
          try {
            // A termination file lists pid-file keys, one per line, and each is killed. The file
            // is then deleted and the thread waits 5 s. Failures here are logged and do not block
            // the database check below.
            File terminationFile = PathFinder.getProcessTerminationFile();
            if(terminationFile.exists())  {    
              HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[8] });
              BufferedReader reader = new BufferedReader(new FileReader(terminationFile));
              try {
                String processId;
                while((processId = reader.readLine()) != null) {
                  HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[25] + processId });
                  ProcessUtil.killProcessesFromPidFiles(processId);
                  HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[10] });
                  if (cancel) 
                    break;
                }
              } finally {
                reader.close();
              }
  
              // Deleting after processing keeps the same request from running again on the next
              // pass.
              if (terminationFile.exists()) {
                terminationFile.delete();
              }
              Thread.sleep(5000); // wait for process and locks to disappear
            }
          } 
          catch (Exception ex) 
          {
            HAPlugin.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { monitorStrings[16] + ex});
          } 

          try  {
            // Any failure to obtain the connection lands in the outer handler and is only logged
            // at FINE as a skipped check.
            ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
            if (conn != null)
            {
              try  {  
                // HA handling runs only when the connect string names more than one server. A
                // single-server setup just sleeps on each pass.
                if (isMultiServerJdbc(conn))
                {  
                  if (!this.startupLogged)
                  {  
                    HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[17] });
                    this.startupLogged = true;
                  }
                  ConfigManager cm = new ConfigManager();
                  File masterHostFile = new File(cm.getContentDir() + File.separator + monitorStrings[13] + File.separator + monitorStrings[14], monitorStrings[19]);
                  File serversFile = new File(cm.getContentDir() + File.separator + monitorStrings[13] + File.separator + monitorStrings[14], monitorStrings[1]);
      
                  cm.getDBPort();
                  // Lower-cased, fully qualified local host name, used for every host comparison
                  // in this pass.
                  final String hostname = IPUtil.getFQLocalHost().toLowerCase();
                  boolean masterServerExists = false;
                  
                  // Without both HA files, masterServerExists stays false and the wait branch
                  // below runs instead.
                  if (hasHaFiles())
                  {
                    // The local host named nowhere in the servers file (neither as master nor in
                    // the list) means there is nothing to manage on this node, so the pass sleeps
                    // and retries.
                    if (!isHostListed(hostname, serversFile) && !cancel)
                    {
                      Thread.sleep(pollIntervalMillis);
                      continue;
                    }
                    // isHostListed reads both the master and list entries of the master file. A
                    // host absent from it skips the consistency and sync steps and goes straight
                    // to role handling.
                    if (!isHostListed(hostname, masterHostFile))
                      masterServerExists = true;
                    else
                    {
                      // An inconsistent configuration blocks the sync. Each failing check logs its
                      // own warning, and the pass retries after a poll interval.
                      if (!checkConfigConsistent(serversFile, conn) && !cancel)
                      {
                        Thread.sleep(pollIntervalMillis);
                        continue;
                      }
                      // Rewrites the connect string only when its servers or its first server
                      // differ from the HA files.
                      syncServerList(conn);
                      masterServerExists = !cancel;
                    }
                  }
                  
                  // Without HA files, waits up to 10 s in 500 ms steps for them to appear. If they
                  // do not, everything is pointed back at the local database, and the database and
                  // web server are stopped.
                  if (!masterServerExists) 
                  {
                    long checkCancelTime = System.currentTimeMillis() + 10*1000;
                    while (!hasHaFiles())
                    { 
                      Thread.sleep(500);
                      if (System.currentTimeMillis() > checkCancelTime) 
                      {  
                        // resetDBConnection inside resetAllConfig ends by starting the database,
                        // so the stopDatabase call right after leaves it stopped again.
                        resetAllConfig(conn);
                        stopDatabase();
                        stopWebServer();
                        break;
                      }
                    }
                    // Goes straight to the next pass without the poll sleep, so while the files
                    // stay missing this branch repeats roughly every 10 s.
                    if (!cancel)
                      continue;
                  }
                      
                  // The intended role comes from the HA files; the current role from whether the
                  // failover configuration exists in the database directory.
                  String intendedRole = resolveRole(masterHostFile, hostname);
                  boolean roleSettled = false;
                  // The identity comparison works because both sides are the same interned
                  // constants. getCurrentRole never returns the unknown role, so an unknown
                  // intended role always falls through to the convergence wait below.
                  if (intendedRole == getCurrentRole())
                  {  
                    // role names are matched by hash and value
                    int roleCase = -1;
                    if (intendedRole.hashCode() == -1081267614 && intendedRole.equals(monitorStrings[5]))
                      roleCase = 0;
                    else if (intendedRole.hashCode() == -1897319763 && intendedRole.equals(monitorStrings[3]))
                      roleCase = 1;

                    // Steady master: servers that stay unreachable on the database port are
                    // removed from the list.
                    if (roleCase == 0)
                    {  
                      HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[0] + hostname + monitorStrings[20] + monitorStrings[5]});
                      HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[24]});
                      removeUnreachableServers(masterHostFile);
                      if (cancel)
                        roleCase = 1;
                    }
                    // Steady standby: if the failover configuration still records the listed
                    // master, wait for that master, which may promote this node. Otherwise rebuild
                    // the standby against the new master without reindexing.
                    if (roleCase == 1)
                    {
                      HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[0] + hostname + monitorStrings[20] + monitorStrings[3]});
                      boolean waited = false;
                      if (isLocalMaster(masterHostFile))
                      {
                        HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[18] });
                        waitForMasterAvailable(masterHostFile);
                        waited = !cancel;
                      }
                      if (!waited)
                      {
                        HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[21] + hostname + monitorStrings[15] + monitorStrings[3]});
                        configureStandby(hostname, masterHostFile, serversFile, false);
                      }
                    }
                    roleSettled = !cancel;
                  }

                  // Role mismatch: the role is re-resolved every 500 ms for up to 5 s in case the
                  // files or the failover configuration change meanwhile. The node acts only after
                  // that deadline.
                  if (!roleSettled)
                  {
                    long checkCancelTime = System.currentTimeMillis() + 5*1000;
                    while (intendedRole != getCurrentRole())
                    { 
                      Thread.sleep(500);
                      intendedRole = resolveRole(masterHostFile, hostname);
                      if (System.currentTimeMillis() > checkCancelTime) 
                      {
                        HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[6]});
                        int roleCase = -1;
                        if (intendedRole.hashCode() == -1081267614 && intendedRole.equals(monitorStrings[5]))
                          roleCase = 0;
                        else if (intendedRole.hashCode() == -1897319763 && intendedRole.equals(monitorStrings[3]))
                          roleCase = 1;
                        else if (intendedRole.hashCode() == 3392903 && intendedRole.equals(monitorStrings[2]))
                          roleCase = 2;

                        // Master wanted: promote the local standby store.
                        if (roleCase == 0)
                        {
                          HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[22] + hostname + monitorStrings[9] + monitorStrings[5]});
                          configureDbMaster(hostname, masterHostFile);
                          if (!cancel)
                            break;
                          roleCase = 1;
                        }
                        // Standby wanted: rebuild the local store as a standby and reindex
                        // afterwards.
                        if (roleCase == 1)
                        {
                          HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[21] + hostname + monitorStrings[15] + monitorStrings[3] + monitorStrings[12]});
                          configureStandby(hostname, masterHostFile, serversFile, true);
                          if (!cancel)
                            break;
                          roleCase = 2;
                        }
                        // The third matched role value takes the same standby rebuild with
                        // reindex.
                        if (roleCase == 2)
                        {  
                          HAPlugin.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { monitorStrings[0] + hostname + monitorStrings[7] + monitorStrings[3] + monitorStrings[12]});
                          configureStandby(hostname, masterHostFile, serversFile, true);
                          if (!cancel)
                            break;
                        }
                        // Any other intended role is an error; it is caught and logged by the
                        // handler below.
                        throw new Exception(monitorStrings[4]);
                      }
                    }
                  }
                }
              }
              catch (Exception ex)           
              {
                // Failures in the HA work are logged with details, and the pass continues to the
                // poll sleep.
                HAPlugin.this.logger.debug(ex);
                HAPlugin.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { monitorStrings[11] + ex.getLocalizedMessage() });
              } 
            }
          } 
          catch (Exception ex) 
          { 
            HAPlugin.this.logger.log(Level.FINE, CommonLogCode.NO_CODE, new String[] { Messages.SKIPPING_DB_CHECK.message() });
          }
  
          // An interrupt during this sleep is caught and logged by the generic handler below, so
          // it does not end the loop; only stopRequested does.
          Thread.sleep(pollIntervalMillis);
        } 
        catch (OutOfMemoryError e) 
        {
          // After running out of memory, the thread pauses 5 s before the next pass. Only an
          // interrupt during that pause ends the thread.
          HAPlugin.this.logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { Messages.NODE_AGENT_OUT_OF_MEM.message() });
          try 
          {
            Thread.sleep(5*1000);
          } 
          catch (InterruptedException e1) 
          {
            return;
          }
        } 
        catch (Exception ex) 
        {
          HAPlugin.this.logger.debug(ex);
          HAPlugin.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { monitorStrings[23] + ex.getLocalizedMessage() });
        }
      }
    }
  }

  /**
  * The local node is standby while the failover configuration file exists in the DB directory
  * @throws Exception
  */
  private String getCurrentRole() throws Exception 
  {
    // Only two outcomes: standby when the failover configuration exists in the database directory,
    // master otherwise. It returns the constants themselves, so callers may compare with ==.
    ConfigManager cm = new ConfigManager();
    File role = new File(cm.getDBDir(), dbConfigFileName);
    if (role.exists()) return standbyRole;
    else return masterRole;
  }

  /**
  * read master node value from config
  * @param masterHostFile configuration file
  * @return master host
  */
  private String readMasterHost(File masterHostFile) throws Exception {
    String master = null;
    String[] masterNodes = null;
    
    // Example: a stored value of " a " returns "a". Two hosts separated by the strings[39] pattern
    // throw strings[85], and an empty value throws strings[84]. getProperty throws if the key is
    // absent.
    if (masterHostFile.exists()) {
      masterNodes = getProperty(masterHostFile.getAbsolutePath(), masterKey).split(strings[39]);
      if (masterNodes.length > 1)
         throw new Exception(strings[85]);
      if (masterNodes[0].isEmpty())
         throw new Exception(strings[84]);
      master = masterNodes[0].trim();
    } else {
      throw new Exception(strings[38] + masterHostFile.getAbsolutePath());
    }
    return master;
  }
  
  /**
   * get node info on other servers
   * @param masterNodeFile
   * @return
   * @throws Exception
   */
  private String readServerList(File masterNodeFile) throws Exception {
    // Returns the raw, untrimmed list, or null when the file is missing.
    String servers = null;
    String host = null;
    
    if (masterNodeFile.exists()) {
      host = readMasterHost(masterNodeFile);
      servers = getProperty(masterNodeFile.getAbsolutePath(), serversKey);
      // Rejects a file whose list also holds the master, so master and standby entries never
      // overlap.
      if(containsHost(host, servers))
        throw new Exception(strings[113] + host + strings[112] + servers + "");
    } 
    return servers;
  }
  
  /**
   * master host followed by the other servers
   * @param masterNodeFile
   * @return
   * @throws Exception
   */
  private String readAllServers(File masterNodeFile) throws Exception {
    String servers = "";
    String sub = "";
    String master = "";
    
    // The list is read before the master, yet a missing file still fails cleanly: readServerList
    // returns null and readMasterHost throws before the null is used.
    sub = readServerList(masterNodeFile);
    master = readMasterHost(masterNodeFile);
    if (!master.isEmpty())
      servers = master;
    // The list is read again when appended, so every call parses the file several times.
    if (!sub.isEmpty())
      servers = servers + "" + readServerList(masterNodeFile);
    return servers;
  }
 
  /**
   * Runs a full reindex once the web server is running
   * @throws Exception
   */
  public void doFullIndex() throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    try
    {
      final String localIP = IPUtil.getFQLocalHost().toLowerCase();
      long checkCancelTime = System.currentTimeMillis() + 5*60*1000;
      
      // The index port probe only chooses which message to log; it does not gate the reindex.
      if(isHostReachable(localIP, ConfigManager.DEFAULT_INDEX_SERVER_PORT))
      {
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[163]});
        if(cancel)
          logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[166]});
      }
      else
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[166]});
      
      // Waits up to 5 minutes in 500 ms steps for the web server. Past the deadline it logs and
      // throws, so no reindex is attempted against a server that never came up.
      while(!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
      {  
          if (System.currentTimeMillis() > checkCancelTime)
          {  
            logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[164]});
            throw new Exception(strings[165]);
          }
          Thread.sleep(500);
          if (cancel)
            break;
      } 
      // The reindex needs a configured site; assertSiteConfigured fails otherwise.
      SiteManager.getInstance().assertSiteConfigured();
      SiteManager.getInstance().getSystemManager().reindex(IndexOptions.valueOf(strings[162]), "");
    }
    catch (Exception ex)
    {
      // Any failure is rethrown as a plain Exception carrying only the message, so callers get
      // neither the original type nor its cause.
      throw new Exception(ex.getLocalizedMessage());
    }
  }
  
  /**
   * re-enables commented-out pg_hba entries for the config store user
   * @throws Exception
   */
  private void updatePgHbaEntries() throws Exception {
      boolean cancel = ProcessMonitor.exitFlag != 0;
      // Runs only when a config store connection is available. The user that selects lines comes
      // from the connection's strings[44] entry.
      ConfigStoreConnection configStoreConnection = ConfigStoreFactory.getConfigStoreConnection();
      if(configStoreConnection != null) 
      {
        logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { strings[156] });
        try 
        {
          Path hbafile = Paths.get(new ConfigManager().getDBDir(), strings[46]);

          List<String> lines = Files.readAllLines(hbafile, StandardCharsets.UTF_8);
          List<String> updated = new ArrayList<String>(lines.size());

          for(String line : lines) 
          {
            String trimmed = line.trim();
            // A line that passes the prefix test has its first character dropped and is split on
            // strings[155]. When it has more than three tokens and the third equals the config
            // store user, ignoring case, the line is kept without that first character.
            if(trimmed.startsWith("")) 
            {
              String [] token = trimmed.substring(1).trim().split(strings[155]);
              if(token.length > 3 && token[2].equalsIgnoreCase(configStoreConnection.getString(strings[44])))
              {  
                 trimmed = trimmed.substring(1).trim();
              }
            }
            // Every line is written back trimmed, so indentation is lost even on lines left
            // unchanged.
            updated.add(trimmed);
            if (cancel)
              break;
          }
          // The whole file is overwritten in UTF-8.
          Files.write(hbafile, updated, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        { 
          // Errors are logged and swallowed, so configureDbMaster goes on with the promotion even
          // when this rewrite failed.
          logger.debug(ex);
          logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { ex.getLocalizedMessage() });
        }
      }
  }
  
  /**
   * Waits for the master database; if it stays unreachable, this node may promote itself to master.
   * @param masterNodeFile
   * @throws Exception
   */
  private void waitForMasterAvailable(File masterNodeFile) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    String localIP = IPUtil.getFQLocalHost().toLowerCase();
    
    if (masterNodeFile.exists()) 
    {  
      String masterNode = readMasterHost(masterNodeFile);
      String servers = readServerList(masterNodeFile);
      // The database port comes from the admin properties, not from ConfigManager.
      int port = Integer.parseInt(AdminProperties.get(strings[34]));

      long checkCancelTime = System.currentTimeMillis() + 30*1000;
      // Polls every 500 ms for up to 30 s. Each canConnectDb call can itself block up to 5 s on
      // the socket probe, so the real wait can overrun by one attempt.
      while (!canConnectDb(masterNode, port)) 
      { 
        Thread.sleep(500);
        if (System.currentTimeMillis() > checkCancelTime) 
        {  
          logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[106]});
          // isMasterOnline picks the first reachable host in the server list, and only if that
          // host is this node does it promote itself. Example: list b then c, b down, c local and
          // answering: c promotes. If b answers, b is chosen and this node stays as it is.
          // isMasterOnline throws when no host answers.
          if (isMasterOnline(localIP, port, servers))
          {  
            logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[107] + localIP + strings[103]});
            configureDbMaster(localIP, masterNodeFile);
            if (!cancel)
              break;
          }
          logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[104] + localIP + strings[105]});
          break;
        }
      }
      if (!cancel)
        return;
    }
    // Reached when the master file is missing.
    throw new Exception(strings[38] + masterNodeFile.getAbsolutePath());
  }
  
  /**
   * Removes listed servers that do not become reachable within the wait period
   * @param masterNodeFile
   * @throws Exception
   */
  private void removeUnreachableServers(File masterNodeFile) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    if (masterNodeFile.exists()) 
    {  
      String subList = readServerList(masterNodeFile);
      int port = Integer.parseInt(AdminProperties.get(strings[34]));  
      
      // Hosts are checked one after another with a 30 s budget each, so n unreachable hosts take
      // about n × 30 s before the pass moves on.
      String [] subNode = subList.split(strings[39]);
      
      for (int i = 0; i < subNode.length; i++)
      {  
        long checkCancelTime = System.currentTimeMillis() + 30*1000;
          
        while (!isHostReachable(subNode[i], port)) 
        { 
          Thread.sleep(500);
          if (System.currentTimeMillis() > checkCancelTime) 
          {  
            logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[37] + subNode[i] + strings[36]  
                                                   + serversKey + strings[35] + masterNodeFile.getAbsolutePath() });
            // An unreachable host is removed from the file at once. The loop keeps walking the
            // array read before the removal.
            removeServerFromList(subNode[i], masterNodeFile);
            break;
          }
        }
        if (cancel)
          break; 
      }
      if (!cancel)
        return;
    }
    throw new Exception(strings[38] + masterNodeFile.getAbsolutePath());
  }
  
  /**
   * commands to follow upon promoting master node
   * @param localIP is node to be promoted
   * @param masterNodeFile master node config details
   * @throws Exception
   */
  private void promoteAndReindex(String localIP, File masterNodeFile) throws Exception
  {
    configureDbMaster(localIP, masterNodeFile);
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[30]});
    doFullIndex();
  }
  
  /**
   * Promotes the local standby store to master
   * @param newDbMaster
   * @param masterNodeFile 
   * @throws Exception
   */
  private void configureDbMaster(String newDbMaster, File masterNodeFile) throws Exception
  {
    ConfigManager cm = new ConfigManager();
    int dbPort = cm.getDBPort();
    String data = cm.getDBDir();
    
    // Promotion runs only from the standby role. On a node without a failover configuration the
    // call changes nothing.
    if (getCurrentRole() == standbyRole)
    {
      if (!PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), data, dbPort))
      {  
        // A stopped server is started and given 5 s before the access file and flag file are
        // changed.
        startDatabase();
        Thread.sleep(5000); // wait for process and locks to disappear
      }
      updatePgHbaEntries();
      // The flag file named in the failover configuration is created before the HA files are
      // rewritten.
      createFailoverFlagFile();
      Thread.sleep(5000); // wait for process and locks to disappear
      
      //update master node file
      writeMasterHost(newDbMaster, masterNodeFile);
      // The new master has replaced the old one in the master entry and is now removed from the
      // list, keeping master and list disjoint as readServerList requires.
      removeServerFromList(newDbMaster, masterNodeFile);
      // The servers used for the connect string are read from the servers file, which carries its
      // own master and list entries.
      File serversFile = new File(cm.getContentDir() + File.separator + contentFolderName + File.separator + haFolderName, serversFileName);
      String servers = readAllServers(serversFile);
      // The master is re-read from the file just written, so the connect string starts with the
      // new master.
      updateJdbcUrl(readMasterHost(masterNodeFile), servers, ConfigStoreFactory.getConfigStoreConnection());
      
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { newDbMaster + strings[119]});
      // The restart applies the changed files. The web server is stopped and left stopped here.
      stopDatabase();
      startDatabase();
      stopWebServer();
    }
  }
  
  /**
   * when promoting master, create flag file used for checks
   * @throws Exception
   */
  private void createFailoverFlagFile() throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    FileInputStream fis = null;
    ConfigManager cm = new ConfigManager(); 
    File flagFile = null;
    File dbConfigFile = new File(cm.getDBDir(), dbConfigFileName);
    // Does nothing when no failover configuration exists, that is, when the current role is
    // master.
    if (dbConfigFile.exists()) 
    {  
      try 
      {
        fis = new FileInputStream(dbConfigFile);
        Properties props = new Properties();
        props.load(fis);
        // Property strings[80] names the flag file. Its first part is trimmed and cleaned of
        // matches of the regular expression strings[1] to form the path.
        String flagFileName = props.getProperty(strings[80]); 
        if (flagFileName != null)
        {
          String rawFilePath = flagFileName.split("")[0].trim();
          flagFileName = rawFilePath.replaceAll(strings[1], "");
          flagFile = new File(flagFileName);
          System.out.println(flagFile.getAbsolutePath());
        }
      } 
      finally 
      {
        if (fis != null) {
          try {
            fis.close();
          } 
          catch (Exception e) 
          {}
        }
      }
      
      if (flagFile != null)
      {    
        // createNewFile returns false when the file already exists, and that case is logged as
        // SEVERE just like a failed creation.
        boolean created = flagFile.createNewFile();
        if (created)
          logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[76] + flagFile.getAbsolutePath() + strings[79] + strings[77]});
        if (!created || cancel)
          logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { strings[82] + flagFile.getAbsolutePath() + strings[78]});
      }
      else
        logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { strings[81]});
        
      // The 10 s wait runs whenever the configuration exists, even when no flag file was created.
      Thread.sleep(10000); // wait for process and locks to disappear
    }
  }
  
  /**
   * Configures current setup to standby role. If the master db cannot be reached, access to the local db is blocked
   * and the node waits for the master.
   * @param hostname
   * @param nodesConfigFile
   * @param haConfigFile
   * @param reindex
   * @throws SecurityException
   * @throws Exception
   */
  public void configureStandby(String hostname, File nodesConfigFile, File haConfigFile, boolean reindex) throws SecurityException, Exception
  { 
    boolean cancel = ProcessMonitor.exitFlag != 0;
    String masterHost = readMasterHost(nodesConfigFile);
    int dbPort = Integer.parseInt(AdminProperties.get(strings[34]));
    // Three outcomes follow. A reachable master leads to a standby rebuild, optionally a reindex,
    // then a web server stop. An unreachable master while this node is master blocks local access.
    // An unreachable master while already standby leads to a wait that may promote this node.
    if (canConnectDb(masterHost, dbPort))
    {  
      setNewStandby(hostname, nodesConfigFile, haConfigFile); 
      if (reindex)
      {  
        // Re-read and re-probed after the rebuild, so the reindex runs only while the master
        // answers; otherwise a warning is logged.
        masterHost = readMasterHost(nodesConfigFile); 
        boolean reindexed = false;
        //ensure db readiness before doFullIndex
        if (canConnectDb(masterHost, dbPort))
        {
          logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[30]});
          doFullIndex();
          reindexed = !cancel;
        }
        if (!reindexed)
          logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[159] + masterHost + strings[158]});
      }
      // The web server is stopped after each rebuild, whether or not a reindex ran.
      stopWebServer(); 
      if (!cancel)
        return;
    } 
    // A node without a failover configuration that cannot reach the listed master gets its local
    // database access blocked and its database stopped.
    if (getCurrentRole().equalsIgnoreCase(masterRole))
    {  
      logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[160] + masterHost + strings[158]});
      blockDBAccess(hostname, nodesConfigFile, haConfigFile);
      if (!cancel)
        return;
    }
    logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[157] + hostname + strings[161] 
        + masterHost + strings[158]});
    // Already standby: wait for the master. waitForMasterAvailable can promote this node if the
    // master stays away.
    waitForMasterAvailable(nodesConfigFile);
  }
  
  /**
   * Rebuilds the local database as a standby of the master node, backing up the existing data directory first
   * @param hostname
   * @param nodesConfigFile
   * @param haConfigFile
   * @throws SecurityException
   * @throws Exception
   */
  public void setNewStandby(String hostname, File nodesConfigFile, File haConfigFile) throws SecurityException, Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    // The new master is read from the nodes file. The password, its encryption flag and the
    // database host come from haConfigFile, which callers pass as the servers file.
    String newMaster = readMasterHost(nodesConfigFile);
    
    ConfigManager cm = new ConfigManager();
    int dbPort = cm.getDBPort();
    String data = cm.getDBDir();
    
    String logLocation = cm.getLogDir() + File.separator + strings[75] + File.separator + strings[74];
    
    ConfigStoreConnection con = null;
    try 
    {
      con = ConfigStoreFactory.getConfigStoreConnection();
    } 
    catch(Exception ie) 
    {}
    
    // The config store user from the connection's strings[44] entry is written into the new access
    // file below.
    String username = con.getString(strings[44]);
    String dbConfig = data + File.separator + strings[46];
    String passwordEncrypted = getProperty(haConfigFile.getAbsolutePath(), HAPlugin.dbPasswordEncryptedKey);                 
    String password = getProperty(haConfigFile.getAbsolutePath(), HAPlugin.dbPasswordKey);
   
    // A flag equal to strings[102] uses the stored password as is; a flag equal to strings[94]
    // decrypts it first.
    if (!passwordEncrypted.equalsIgnoreCase(strings[102]))
    {   
      if (passwordEncrypted.equalsIgnoreCase(strings[94]))             
      {
        // encrypted
        password = cryptographer.decrypt(password);
        if (cancel)
        {
          ConfigManager.instanceCount++;
          new Exception(strings[123] + haConfigFile.getAbsolutePath() + strings[122]);
        }
      } 
      else
        new Exception(strings[123] + haConfigFile.getAbsolutePath() + strings[122]);
    }
    
    try 
    {  
      // The plain password is placed in a JVM-wide system property under strings[127] before the
      // rebuild.
      System.setProperty(strings[127], password);
      PostgresUtil.stopServer(PathFinder.getDBHomeDir(),data,dbPort);
      
      // The stop is re-issued without pause until the server reports stopped, failing with
      // strings[125] after 5 minutes.
      long checkCancelTime = System.currentTimeMillis() + 300000; // 5 minutes
      
      while (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(),data,dbPort))
      {  
          if (System.currentTimeMillis() > checkCancelTime)
              throw new Exception(strings[125]);
          PostgresUtil.stopServer(PathFinder.getDBHomeDir(),data,dbPort); 
          if (cancel)
            break;
      }
      
      // Copy db files to backup
      File folder = new File(data);
      // The backup path is the data directory with the current millisecond count appended
      // directly, giving a sibling of the original.
      String dataBackup = data + System.currentTimeMillis();
      // Only a non-empty data directory is backed up. It must be writable, is copied, then
      // deleted, so the script starts from an empty directory.
      if(folder.exists() && folder.list().length > 0)
      {
        if(!FileUtil.canWrite(data)) 
          throw new Exception(data + strings[129]);
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[142] + data + ""});
        FileUtil.copyDir(data, dataBackup, true);
        if(!FileUtil.deleteDir(data)) 
          throw new Exception(strings[131] + data + strings[137]);
      }  
     
      String launch = null;      
      // The platform-specific script template is copied into the tools HA folder. On other systems
      // that folder is restricted to mode 700.
      if(OSUtil.isWindows()) 
      { 
        launch = PathFinder.getPortalHomeDir() + File.separator + toolsDirName + File.separator + haTemplateDirName + File.separator + haScriptName + strings[141];
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[130], launch, true);
      }
      else 
      {  
        launch = PathFinder.getPortalHomeDir() + File.separator + toolsDirName + File.separator + haTemplateDirName + File.separator + haScriptName + strings[124];
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[132], launch, true);
        FileUtil.chmod(PathFinder.getPortalHomeDir() + File.separator + toolsDirName + File.separator + haTemplateDirName, 700); 
      }  

      //Replace template markers in the standby script
      String cfgLoc = PathFinder.getRuntimeDir().replace('\\', '/');
      // Fills the script's markers with the password, the runtime directory in forward-slash form,
      // the data directory, the new master and the database host.
      new TemplateEditor(launch)
        .replace(strings[120], password)
        .replace(strings[121], cfgLoc)
        .replace(strings[138], folder.getAbsolutePath())
        .replace(strings[139], newMaster)
        .replace(strings[43], getProperty(haConfigFile.getAbsolutePath(), dbHostKey))
        .write();

      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[126] });
      
      String toolsDir = null; 
      String scriptToCall = null; 

      toolsDir = PathFinder.getPortalHomeDir() + File.separator + toolsDirName + File.separator + haTemplateDirName; 
      scriptToCall = PathFinder.addScriptExtension(haScriptName);
      
      if (!OSUtil.isWindows())
      { 
        scriptToCall = "" + File.separator + scriptToCall;
      }
        
      // Runs the filled script through a shell from the tools HA folder, without arguments.
      ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(toolsDir, scriptToCall, new String[] {});
      
      Process p = null;
      
      pb.redirectErrorStream(true);
      p = pb.start();

      // All output, with errors merged, is read to the end before waitFor, so the process cannot
      // stall on a full output pipe.
      String processOutput = StreamUtil.readStringFromStream(p.getInputStream());
      
      // Only an exit code of -1 is handled here; other outcomes are judged by the output text
      // below.
      if(-1 == p.waitFor()) 
      {
        logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { processOutput});    
        throw new Exception(strings[128]); 
      }
      
      // Output containing strings[143], ignoring case, counts as failure. Any new data is deleted
      // and the backup copied back before the output is thrown.
      if (StringUtils.containsIgnoreCase(processOutput, strings[143])) 
      {   
        if(folder.exists() && folder.list().length > 0) 
        {
          if(!FileUtil.deleteDir(data)) 
            throw new Exception(strings[133] + data + strings[137]);
        }
        
        if (new File(dataBackup).exists() && new File(dataBackup).list().length > 0) 
        {
          FileUtil.copyDir(dataBackup, data, true);
        }
        throw new Exception(processOutput);
      }              
        
      if (!processOutput.equalsIgnoreCase(""))
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { processOutput});

      // The filled script holds the password in plain text and is deleted once the run succeeds.
      File file = new File(launch);
      if (file.exists())
        file.delete();
      
      // Access file templates differ by platform. Each is written both to the active file and to a
      // second copy with the strings[42] suffix.
      boolean windowsConfigCopied = false;
      if (OSUtil.isWindows())                                                                                                            
      {
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[40], dbConfig, true);
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[40], dbConfig + strings[42], true);
        windowsConfigCopied = !cancel;
      }
      if (!windowsConfigCopied) {
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[41], dbConfig, true);
        FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[41], dbConfig + strings[42], true);
      }
     
      // The access file receives the config store user and the HA database host.
      new TemplateEditor(dbConfig)
        .replace(strings[45], username)
        .replace(strings[43], getProperty(haConfigFile.getAbsolutePath(), dbHostKey))
        .write(); 

      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[134]});      
          
      //add failover config
      String failoverDbConfigPath = data + File.separator + dbConfigFileName;
      // Creating the failover configuration makes getCurrentRole report standby from now on.
      FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[136], failoverDbConfigPath, true);
      
      String cfgDir = data.replace('\\', '/');
      // Filled with the new master, the database host, the password and the data path in
      // forward-slash form.
      new TemplateEditor(failoverDbConfigPath)    
        .replace(strings[139], newMaster)
        .replace(strings[43], getProperty(haConfigFile.getAbsolutePath(), dbHostKey))
        .replace(strings[120], password)
        .replace(strings[138], cfgDir)
        .write(); 
            
      if (!OSUtil.isWindows())
      {  
        FileUtil.chmod(data, 700);
      }
      
      //update connect string to reflect new master db config
      updateJdbcUrl(newMaster, readAllServers(haConfigFile), con); 
      
      // The connect string updated above now lists the new master first. The database restarts
      // with 5 s pauses, then the code waits up to 5 minutes each for the database and the web
      // server to report running, failing with strings[135] or strings[140].
      PostgresUtil.stopServer(PathFinder.getDBHomeDir(), data, dbPort);
      
      Thread.sleep(5000); // wait for process and locks to disappear 
            
      PostgresUtil.startServer(PathFinder.getDBHomeDir(), data, logLocation, dbPort);
      
      Thread.sleep(5000); // wait for process and locks to disappear 
      
      long checkCancelTime2 = System.currentTimeMillis() + 300000; // 5 minutes
    
      while (!PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(),data,dbPort)) 
      { 
        if (System.currentTimeMillis() > checkCancelTime2)
            throw new Exception(strings[135]);
        Thread.sleep(500);
        if (cancel)
          break;
      }
      
      long checkCancelTime3 = System.currentTimeMillis() + 300000; // 5 minutes
    
      while(!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
      {  
          if (System.currentTimeMillis() > checkCancelTime3)
          {  
              throw new Exception(strings[140]);
          }
          Thread.sleep(500);
          if (cancel)
            break;
      } 
      // Only once everything runs is the local host appended to the server list; addServerToList
      // refuses it if it is the master.
      addServerToList(hostname, nodesConfigFile);      
    } 
    catch(Exception e) 
    {
      // Every failure surfaces as an unchecked RuntimeException. The backup directory stays on
      // disk on both success and failure.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * blocks all database access to local instance to minimize data inconsistencies between standby and master
   * @param hostname
   * @param nodesConfigFile
   * @param haConfigFile
   * @throws SecurityException
   * @throws Exception
   */
  public void blockDBAccess(String hostname, File nodesConfigFile, File haConfigFile) throws SecurityException, Exception
  {   
    ConfigManager cm = new ConfigManager();
    int dbPort = cm.getDBPort();
    String data = cm.getDBDir();
    ConfigStoreConnection con = null;
    try 
    {
        con = ConfigStoreFactory.getConfigStoreConnection();
    } 
    catch(Exception ie) 
    {}
    
    // The config store user from strings[44] goes into the replacement access file.
    String username = con.getString(strings[44]);
    String dbConfig = data + File.separator + strings[46];
     
      try 
      { 
          // Same platform template choice and two copies as setNewStandby, filled with the config
          // store user and the HA database host.
          boolean windowsConfigCopied = false;
          if (OSUtil.isWindows())                                                                                                            
          {
            FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[40], dbConfig, true);
            FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[40], dbConfig + strings[42], true);
            windowsConfigCopied = ProcessMonitor.exitFlag == 0;
          }
          if (!windowsConfigCopied) {
            FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[41], dbConfig, true);
            FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + haTemplateDirName + File.separator + strings[41], dbConfig + strings[42], true);
          }
         
          new TemplateEditor(dbConfig)
            .replace(strings[45], username)
            .replace(strings[43], getProperty(haConfigFile.getAbsolutePath(), dbHostKey))
            .write(); 

          if (!OSUtil.isWindows())
          {  
            FileUtil.chmod(data, 700);
          }
          
          // The database is stopped after its access file is replaced, and nothing in this method
          // starts it again.
          PostgresUtil.stopServer(PathFinder.getDBHomeDir(), data, dbPort);
          
          Thread.sleep(5000); // wait for process and locks to disappear
      }
      catch(Exception e) 
      {
          throw new RuntimeException(e);
      }
  }
  
  /**
   * Set master node in the master node file
   * @param master host to become new master
   * @param masterNodeFile file used to write master properties
   * @throws Exception
   */
  private void writeMasterHost(String master, File masterNodeFile) throws Exception
  { 
    if (masterNodeFile.exists()) 
    {
        logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[83] + masterNodeFile.getAbsolutePath() + strings[56]});
      try 
      {
        // PropertiesConfiguration changes only the master key and keeps the other entries, such as
        // the server list, in the file.
        PropertiesConfiguration config = new PropertiesConfiguration(masterNodeFile);
        config.setProperty(masterKey, master);  
        config.save(); 
      } 
      catch(Exception e) 
      {
        // Only the message survives this rewrap.
        throw new Exception(e.getLocalizedMessage());
      }
    }
    else
      throw new Exception(strings[57] + masterNodeFile.getAbsolutePath() + strings[56]);
  }
  
  /**
   * remove a node from the server list
   * @param serverID  hostname of db server to remove
   * @param masterNodeFile file holding master host and server list
   * @throws Exception
   */
  private void removeServerFromList(String serverID, File masterNodeFile) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    if (masterNodeFile.exists()) 
    {
      String nodeList = getProperty(masterNodeFile.getAbsolutePath(), serversKey);
      String newList = "";
      // Keeps every entry not identical to serverID by IPUtil.isHostIdentical, in the original
      // order. Example: a, b, c without b becomes a then c. Removing an absent host writes the
      // list back unchanged, and removing the last entry leaves an empty value.
      String [] existingNodes = nodeList.split(strings[39]);
    
      for(int i=0;i < existingNodes.length;i++) 
      {
        if (!IPUtil.isHostIdentical(existingNodes[i], serverID))
        {  
          if (newList == "")
          {
            newList = existingNodes[i];
            if (cancel)
              newList = newList + "" + existingNodes[i];
          }
          else
            newList = newList + "" + existingNodes[i];
        }
        if (cancel)
          break;
      }
      try 
      {
        PropertiesConfiguration config = new PropertiesConfiguration(masterNodeFile);
        config.setProperty(serversKey, newList);  
        config.save();  
      }
      catch(Exception e) 
      {
        throw new Exception(e.getLocalizedMessage());
      }
      if (!cancel)
        return;
    }
    throw new Exception(strings[57] + masterNodeFile.getAbsolutePath() + strings[56]);
  }
  
  /**
   * reconfigure database, db connection and index cluster settings
   * @param conn
   * @throws Exception
   */
  private void resetAllConfig(ConfigStoreConnection conn) throws Exception
  {
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[108]});
      // Order: database access and restart first, then the connect string and connector file, then
      // the index cluster files. A failure in one step skips the rest.
      resetDBConnection(conn);
      
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[109]});
      resetJdbcUrl(conn);

      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[110]});
      resetIndexClusterSetting();
  }

  /**
   * resetDBConnection
   * @param conn
   * @throws Exception
   */
  public void resetDBConnection(ConfigStoreConnection conn) throws Exception
  {    
    String cstoreUser = conn.getString(strings[44]);
    String data = new ConfigManager().getDBDir();
    String dbConfig = data + File.separator + strings[46];
          
    // On a standby the flag file is created while the server still runs, before the stop below.
    if (getCurrentRole() == standbyRole)
    {
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[63]});
      createFailoverFlagFile();
    }
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[58]});
    stopDatabase();
    
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[61]});
    boolean windowsConfigCopied = false;
    // Templates here come from the SQL template folder, not the HA folder used by the standby
    // paths, and are written to both copies.
    if(OSUtil.isWindows()) 
    {
      FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + strings[60], dbConfig, true);
      FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + strings[60], dbConfig + strings[42], true);
      windowsConfigCopied = ProcessMonitor.exitFlag == 0;
    }
    if (!windowsConfigCopied)
    {  
      FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + strings[62], dbConfig, true);
      FileUtil.copyFile(PathFinder.getTemplateSQLDir() + File.separator + strings[62], dbConfig + strings[42], true);
    }
    
    new TemplateEditor(dbConfig).replace(strings[45], cstoreUser).write();
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[59]});
    // startDatabase skips the start silently when the data directory is empty.
    startDatabase();
  }
  
  /**
   * Restores the web adaptor machine name from the backup configuration if it differs
   * @throws Exception
   */
  public void resetWebAdaptor() throws Exception
  {
    String adaptorMachineName = null;
    SiteManager.getInstance().assertSiteConfigured();
    WebAdaptor[] adaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
    WebAdaptor adaptor = null;
    
    // Only the first registered adaptor is considered. With none registered, or a blank machine
    // name, nothing changes.
    if (adaptors.length > 0)
    { 
      adaptor = adaptors[0];
      adaptorMachineName = adaptor.getMachineName();
    }
    
    if (adaptorMachineName != null && !adaptorMachineName.equals(""))
    {     
      String path = PathFinder.getPortalHomeDir() + toolsDirName + File.separator + haTemplateDirName + 
          File.separator + File.separator + backupDirName;
      File backupFolder = new File(path);
      if (!backupFolder.exists())
        return;
      else
      {  
        path += File.separator + configFileName;
        File backupFile = new File(path);
        // Name and machine come from the backup configuration. The adaptor is rewritten only when
        // the backup machine is a different host, keeping its id and taking the ports from
        // ConfigManager along with a fresh IP lookup.
        if (backupFile.exists() && backupFile.isFile())
        {
          ConfigManager cm = new ConfigManager();
          String name = HAPlugin.getProperty(path, HAPlugin.webAdaptorNameKey);
          String machineName = HAPlugin.getProperty(path, HAPlugin.webAdaptorMachineKey);
          
          String ip = IPUtil.getIPFromHost(machineName);
          int httpPort = cm.getWebAdaptorHttpPort();
          int httpsPort = cm.getWebAdaptorHttpsPort();
          
          if (!IPUtil.isHostIdentical(machineName, adaptorMachineName))
          {  
            WebAdaptor updateAdaptor = new WebAdaptor(adaptor.getId(), machineName, ip, null, name, httpPort, httpsPort);
            SiteManager.getInstance().getSystemManager().editWebAdaptor(updateAdaptor, false); 
          }
        }
      }
    }
  }
  
  /**
   * Restores the index cluster configuration files from the backup folder
   * @throws Exception
   */
  public void resetIndexClusterSetting() throws Exception
  {
    String sourceFile;
    String targetFile;
    String path = PathFinder.getPortalHomeDir() + toolsDirName + File.separator + haTemplateDirName + File.separator + File.separator + backupDirName;
    File backupFolder = new File(path);
    // Without a backup folder nothing is restored.
    if (!backupFolder.exists())
      return;
    else
    {  
      // targetFile holds the backup copy and sourceFile the live webapps file. Each backup that
      // exists overwrites its live counterpart.
      sourceFile = PathFinder.getWebAppsDir() + File.separator + strings[14] + File.separator + strings[25] + File.separator + indexClusterConfigFileName;
      targetFile = path + File.separator + indexClusterConfigFileName;
      File backupFile = new File(targetFile);
      if (backupFile.exists())
        FileUtil.copyFile(targetFile, sourceFile, true);

      sourceFile = PathFinder.getWebAppsDir() + File.separator + strings[14] + File.separator + strings[25] + File.separator + indexClusterBackupFileName;
      targetFile = path + File.separator + indexClusterBackupFileName;
      backupFile = new File(targetFile);
      if (backupFile.exists())
        FileUtil.copyFile(targetFile, sourceFile, true);
    }
  }
  
  /**
   * Points the connect string and the connector configuration back to the local database
   * 
   * @param configStoreConn
   * @throws Exception
   */
  public void resetJdbcUrl(ConfigStoreConnection configStoreConn) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    String local = localJdbcUrl;
    String file_name = strings[64];
    String data = new ConfigManager().getDBDir(); 
    
    // The local connect string is set on the connection, saved to its default location, and also
    // copied into the database directory.
    configStoreConn.put(strings[28], local);
    ConfigStoreFactory.writeConnectionToDisk(configStoreConn);                         
    ConfigStoreFactory.writeConnectionToDisk(configStoreConn, new File(data + File.separator + "" + dbConnectionFileName).getAbsolutePath());        
    
    String fileToUpdate = PathFinder.getRuntimeDir() + File.separator + strings[72] + File.separator + strings[70] + File.separator +  
                            strings[69] + File.separator + strings[67] + File.separator + file_name;   
    Document document = XMLUtil.openXMLDocument(fileToUpdate);
    if(document == null)
      throw new FileNotFoundException(strings[73] + fileToUpdate + strings[68]);
    NodeList connectorNodes;
    Element connectorElement;
    boolean modified = false;
        
    // Every node matched by XPath strings[71] that has a non-empty strings[66] attribute gets that
    // attribute replaced.
    Object result = XMLUtil.runXPathQuery(strings[71], document, XPathConstants.NODESET);
    if(result != null && result instanceof NodeList) 
    {
      connectorNodes = (NodeList)result;
      for (int i = 0; i < connectorNodes.getLength(); i++)
      {
        connectorElement = (Element)connectorNodes.item(i);  
        String urlValue = connectorElement.getAttribute(strings[66]);
        if(urlValue != null && !(urlValue.equalsIgnoreCase("")))
        { 
            connectorElement.setAttribute(strings[66], local);
            modified = true;
        }

        if (cancel)
          break; 
      } 
    }
   
    // FileNotFoundException is thrown when nothing was modified, even though the file opened. A
    // connector file without a matching non-empty attribute is therefore treated as an error.
    if (modified) 
    {  
      XMLUtil.writeXMLDocument(document, fileToUpdate);
      if (!cancel)
        return;
    }
    throw new FileNotFoundException(strings[65] + fileToUpdate + strings[68]);
  }

  /**
   * add local node to the server list
   * @param localIP
   * @param masterNodeFile
   * @throws Exception
   */
  private void addServerToList(String localIP, File masterNodeFile) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    if (masterNodeFile.exists()) 
    {   
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[151] + localIP + strings[36]  
          + serversKey + strings[35] + masterNodeFile.getAbsolutePath() + strings[56]});
     
      // containsHost splits its second argument, so the check below tests whether the master
      // equals the local host. The master is never added to its own standby list.
      String master = readMasterHost(masterNodeFile);
      
      // validate local host is not the master node
      if (containsHost(master, localIP))
        throw new Exception (strings[152] + localIP + strings[150] + master + 
                                  strings[149] + localIP + "");
      
      String nodeList = getProperty(masterNodeFile.getAbsolutePath(), serversKey);
      boolean includesLocalIP = false;
      String [] existingNodes = nodeList.split(strings[39]);
      
      // The duplicate check uses IPUtil.isHostIdentical rather than string equality.
      for(int i=0;i < existingNodes.length;i++) 
      {
        if (IPUtil.isHostIdentical(existingNodes[i], localIP))
        {  
          includesLocalIP = true;
          break;
        }
        if (cancel)
          break;
      }
      if (!includesLocalIP)
      {  
        // An empty list becomes just the local host. Otherwise the host is appended at the end, so
        // earlier entries keep priority in isMasterOnline.
        if (nodeList.equalsIgnoreCase(""))
        {
          nodeList = localIP;
          if (cancel)
            nodeList = nodeList + "" + localIP;
        }
        else
          nodeList = nodeList + "" + localIP;
      }
        
      try 
      {
        PropertiesConfiguration config = new PropertiesConfiguration(masterNodeFile);
        config.setProperty(serversKey, nodeList);  
        config.save();    
      }
      catch(Exception e) 
      {
        throw new Exception(e.getLocalizedMessage ());
      }
      if (!cancel)
        return;
    }
    throw new Exception(strings[57] + masterNodeFile.getAbsolutePath() + strings[56]);
  }
  
  /**
   * get Property value from configuration properties file
   * @param PropertiesFile
   * @param key
   * @return value
   * @throws PortalException
   */
  public static String getProperty(String PropertiesFile, String key) throws Exception
  {
    // Three failures, all PortalException: a missing file, an unreadable file, an absent key. A
    // key present with an empty value returns the empty string.
    if (!(new File(PropertiesFile).exists()))
      throw new PortalException(strings[32] + PropertiesFile + "");
    
    Properties props = new Properties();
    FileInputStream is = null;
  
    try 
    {
      is = new FileInputStream(PropertiesFile);  
      props.load(is);
    } 
    catch(Exception e) 
    {
      throw new PortalException(e.getLocalizedMessage());
    }
    finally
    {
      if(is != null) 
      {
        try
        {
          is.close();
        }
        catch(Exception e) 
        {}
      }
    }

    if (!props.containsKey(key))
      throw new PortalException(strings[31] + key + strings[33]);

    return props.getProperty(key);
  }
  
  /**
   * Same as the two-argument form, except that with required false an absent key returns null
   * instead of throwing.
   */
  public static String getProperty(String PropertiesFile, String key, boolean required) throws Exception
  {
    if (!(new File(PropertiesFile).exists()))
      throw new PortalException(strings[32] + PropertiesFile + "");
    
    Properties props = new Properties();
    FileInputStream is = null;
  
    try 
    {
      is = new FileInputStream(PropertiesFile);  
      props.load(is);
    } 
    catch(Exception e) 
    {
      throw new PortalException(e.getLocalizedMessage());
    }
    finally
    {
      if(is != null) 
      {
        try
        {
          is.close();
        }
        catch(Exception e) 
        {}
      }
    }

    if (!props.containsKey(key) && required)
      throw new PortalException(strings[31] + key + strings[33]);

    return props.getProperty(key);
  }
  
  /**
   * Set property value in configuration properties file
   * @param PropertiesFile
   * @param key
   * @param value
   * @throws PortalException
   */
  public static void setProperty(String PropertiesFile, String key, String value) throws RuntimeException
  {
    // PortalException leaves a method that declares only RuntimeException, so it is unchecked.
    // ConfigurationException is converted to it as well.
    if (!(new File(PropertiesFile).exists()))
      throw new PortalException(strings[32] + PropertiesFile + "");
    
    try 
    {
      PropertiesConfiguration config = new PropertiesConfiguration(PropertiesFile);
      config.setProperty(key, value);  
      config.save();  
    }
    catch(ConfigurationException e) 
    {
      throw new PortalException(e.getLocalizedMessage());
    }
  }
  
  /**
   * Opens a TCP connection with a 5 s timeout and closes it at once. Unknown host, refusal and
   * timeout all yield false, so true only shows that something listens on the port.
   */
  private boolean isHostReachable(String hostname, int port)
  {      
    Socket socket = new Socket();
    boolean connected = false;
    try {
        socket.setReuseAddress(true);
        socket.connect(new InetSocketAddress(hostname, port), 5000);
        connected = socket.isConnected();
    }
    catch(Exception e)
    {
        connected = false;
    } 
    finally
    {
      try {
         socket.close();
      }
      catch(Exception e)
      {}
    }

    return connected;
  }
  
  /**
   * check whether the connect string lists more than one server
   * @param cs config store details
   * @throws Exception
   */
  private boolean isMultiServerJdbc(ConfigStoreConnection cs) throws Exception
  {
    String jdbc = cs.getString(strings[28]);
    // Util.splitJDBCUrlsIntoServers yields one entry per server in the strings[28] connect string.
    // More than one means the HA setup is in use.
    if(Util.splitJDBCUrlsIntoServers(jdbc).size() > 1) 
      return true;
    return false;
  }
  
  /**
   * update any changes to connections between server list and content archive
   * @param cs config store details
   * @throws Exception
   */
  private void syncServerList(ConfigStoreConnection cs) throws Exception
  {
      // The exit flag is sampled once on entry.
      boolean cancel = ProcessMonitor.exitFlag != 0;
      boolean runUpdate = false;
      
      // Servers named in the current connect string, in order; the first is compared with the
      // master below.
      String masterNodesForConfig = getServersFromJDBCUrls(cs.getString(strings[28]));
    
      ConfigManager cm = new ConfigManager();
      File master = new File(cm.getContentDir() + File.separator + contentFolderName + File.separator + haFolderName, masterHostFileName);
      File subs = new File(cm.getContentDir() + File.separator + contentFolderName + File.separator + haFolderName, serversFileName);
    
      // Both HA files must exist as regular files, or nothing is synchronised.
      if ((subs.exists() && subs.isFile()) && (master.exists() && master.isFile()))
      { 
        String content = readAllServers(subs);
        String masterContent = readMasterHost(master);
        String [] contentMasterListing = content.split(strings[39]);
        String [] configMasterList = masterNodesForConfig.split(strings[39]);
        // content and config must list the same servers with the same master first
        if (contentMasterListing.length != configMasterList.length || !IPUtil.isHostIdentical(masterContent, configMasterList[0]))
          runUpdate = true;
        // If the count and the first host agree, every content host must also appear in the
        // connect string. Example: content master a with list b, connect string a then b gives no
        // update. A connect string b then a has a different first host, so it triggers an update.
        if (!runUpdate || cancel)
        {
          for(String contentHost : contentMasterListing) 
          {
            if(!containsHost(contentHost, masterNodesForConfig))
            {  
              runUpdate = true;
              break;
            }
            if (cancel)
              break;
          }
        }
        if (runUpdate)
        {   
          // The connect string is rebuilt from the files. On Windows the index cluster
          // configuration is rewritten with the same list.
          updateJdbcUrl(masterContent, content, cs);

          if (OSUtil.isWindows())
          {  
            updateIndexClusterConfig(content);
          }
        }
      }
  }

  /**
   * Determines whether the master host file and the server list file exist in content
   * @return
   * @throws Exception
   */
  private boolean hasHaFiles() throws Exception
  {
    ConfigManager cm = new ConfigManager();
    String haDir = cm.getContentDir() + File.separator + contentFolderName + File.separator + haFolderName;
    // Both the master-host file and the servers file must exist as regular files in the content HA
    // folder.
    if (!(new File(haDir).exists()))
        return false;
    
    File masterFile = new File(haDir, HAPlugin.masterHostFileName); 
    File serversFile = new File(haDir, HAPlugin.serversFileName);
    
    boolean exists = false;
    if ((serversFile.exists() && serversFile.isFile()) && (masterFile.exists() && masterFile.isFile()))
    {
        exists = true;
    }
    
    return exists;
  }
  
  /**
   * checks list of servers found in content to determine if supplied localIP matches any host
   * @param localIP
   * @param serversListFile
   * @return
   * @throws Exception
   */
  private boolean isHostListed(String localIP, File serversListFile) throws Exception
  {
    // Reads the master plus the list from the given file, so a host counts as listed whether it is
    // master or standby.
    String nodes = readAllServers(serversListFile);
    if (containsHost(localIP, nodes))
      return true;
    else
      return false;
  }
  
  /**
   * Checks that credentials and keys in the server list file match the local configuration
   * @param serversListFile
   * @return
   * @throws Exception
   */
  private boolean checkConfigConsistent(File serversListFile, ConfigStoreConnection conn) throws Exception
  {
      // check cstore credentials
      if (!checkDbCredentials(serversListFile, conn))
        return false;
      
      // check db host and password entries
      if(!checkDbHostsFile(serversListFile))
        return false;
      
      // check index security secret
      if(!checkIndexKey(serversListFile))  
        return false;   
      
      // check shared key
      if(!checkSharedKey(serversListFile)) 
        return false;
      
      // Reached only when all four checks pass. A failing check logs its own warning and ends the
      // chain at that point.
      return true;
  }
  
  /**
   * Database username and password must match the config store connection
   * @param serversListFile
   * @param conn
   * @return
   * @throws Exception
   */
  private boolean checkDbCredentials(File serversListFile, ConfigStoreConnection conn)throws Exception
  {
    String username = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.dbUserKey).trim();
    String password = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.dbDecryptedPasswordKey).trim();
    // The stored password is decrypted before comparison. Username and password must match the
    // connection's strings[44] and strings[90] values exactly, case included.
    password = cryptographer.decrypt(password);
    
    if (StringUtils.equals(username, conn.getString(strings[44])))
    {
      if (StringUtils.equals(password, conn.getString(strings[90]))) 
        return true;
    }
      
    logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[89]});
    return false;
  }
  
  /**
   * ensure shared keys from token config and portal properties are equal
   * @param serversListFile
   * @return
   * @throws Exception
   */
  private boolean checkSharedKey(File serversListFile) throws Exception
  {
    new ConfigManager();
    String portalPropFile = PathFinder.getConfigDir() + File.separator + HAPlugin.configFileName; 
    
    String encryptedPrefix = strings[118];
    // The token shared key comes from a TokenConfig built from the servers-file entry. A
    // strings[118] prefix marks an encrypted value, decrypted after the prefix is removed.
    String tokenSharedKey = new TokenConfig(getProperty(serversListFile.getAbsolutePath(), HAPlugin.tokenConfigKey)).getSharedKey();
    String portalSharedKey = null;

    if (tokenSharedKey.startsWith(encryptedPrefix))
    {
      String encrypted = tokenSharedKey.substring(encryptedPrefix.length()); 
      tokenSharedKey = cryptographer.decrypt(encrypted);
    }
    
    // The portal key and its flag are optional; a missing key stays null.
    portalSharedKey = getProperty(portalPropFile, HAPlugin.sharedKeyProperty, false);
    
    String encryptProp = getProperty(portalPropFile, HAPlugin.sharedKeyEncryptedFlag, false);

    boolean prefixed = portalSharedKey != null && portalSharedKey.startsWith(encryptedPrefix);
    if (prefixed)
    {
      String encrypted = portalSharedKey.substring(encryptedPrefix.length()); 
      portalSharedKey = cryptographer.decrypt(encrypted);
    }
    // An unprefixed portal key is decrypted as a whole when the flag equals strings[94].
    if ((!prefixed || ProcessMonitor.exitFlag != 0) && portalSharedKey != null && StringUtils.equalsIgnoreCase(encryptProp, strings[94]))
      portalSharedKey = cryptographer.decrypt(portalSharedKey);
    // tokenSharedKey cannot be null here because startsWith was already called on it, so a missing
    // portal key always fails the check.
    if (StringUtils.equals(tokenSharedKey, portalSharedKey))
      return true;

    logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[117]});
    return false;
  }
  
  /**
   * check index security secret in the server list file against the index server properties
   * @param serversListFile
   * @return
   * @throws Exception
   */
  private boolean checkIndexKey(File serversListFile) throws Exception
  {
    String keyClusterWeb = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.indexSecretKey).trim();
    String keyClsEncrypt = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.indexEncryptedFlagKey);
      
    // When the flag equals strings[102], the servers-file key is encrypted before being compared
    // as is with the index server properties value.
    if (keyClsEncrypt.equalsIgnoreCase(strings[102])) 
      keyClusterWeb = cryptographer.encrypt(keyClusterWeb);

    String keyClusterCore = getProperty(PathFinder.getIndexServerPropertiesFilePath(), HAPlugin.indexSecretKey).trim();
    if (StringUtils.equals(keyClusterWeb, keyClusterCore))
      return true;
    
    logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[101]});
    return false;
  }
  
  /**
   * Compares db host and password from the server list against the pg_hba file and the failover configuration
   * @param serversListFile
   * @return
   * @throws Exception
   */
  private boolean checkDbHostsFile(File serversListFile) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    ConfigManager cm = new ConfigManager();
    String clusterHost = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.dbHostKey).trim();
    String userPassword = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.dbPasswordKey).trim();
    String encrypted = HAPlugin.getProperty(serversListFile.getAbsolutePath(), HAPlugin.dbPasswordEncryptedKey);
    if (encrypted.equalsIgnoreCase(strings[94]))
      userPassword = cryptographer.decrypt(userPassword);
    // Only the first access-file line containing strings[95], ignoring case, is checked, and it
    // must contain the HA database host. If no line matches, this part passes.
    final List<String> lines = Files.readAllLines(Paths.get(cm.getDBDir(), strings[46]), StandardCharsets.UTF_8);
    final String criteria = strings[95];
    
    for(final String line : lines) 
    {
      String token = line.trim();
      if(StringUtils.containsIgnoreCase(token, criteria)) 
      {
        if (!StringUtils.containsIgnoreCase(token, clusterHost) || cancel)
        {
          logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[93]});
          return false;
        }  
        else
          break;
      }
      if (cancel)
        break; 
    }
    
    File dbConfigFile = new File(cm.getDBDir(), dbConfigFileName);
    // On a standby, the strings[2] value of the failover configuration must contain both the host
    // and the decrypted password as case-insensitive substrings.
    if (dbConfigFile.exists())
    {  
      String dbProperties = getProperty(dbConfigFile.getAbsolutePath(), strings[2]);
      if (!StringUtils.containsIgnoreCase(dbProperties, clusterHost) || 
          !StringUtils.containsIgnoreCase(dbProperties, userPassword))
      {
        logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[92]});
        return false;
      }  
    }
    
    return true;
  }
  
  /**
   * validate web adaptor URL configured locally matches the registered web adaptor
   * @return
   * @throws Exception
   */
  private boolean isWebAdaptorUrlMatch() throws Exception
  {
    ConfigManager cm = new ConfigManager();
    String webAdaptorUrl = cm.getWebAdaptorUrl();
    
    WebAdaptor[] adaptors = null;
    WebAdaptor adaptor = null;
    String remoteUrl = null;
    SiteManager.getInstance().assertSiteConfigured();
    adaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
    
    if (adaptors.length > 0)
    { 
      adaptor = adaptors[0];
      remoteUrl = adaptor.getURL();
    }
    
    if (adaptor == null)
      throw new Exception(strings[153]);

    URI local = new URI(webAdaptorUrl);
    URI remote = new URI(remoteUrl);
    
    if (local.equals(remote))
      return true;
    
    logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[154]});
    return false;
  }
  
  /**
   * Re-saves the first registered web adaptor
   * @throws Exception
   */
  public void updateWebAdaptor() throws Exception
  {
    WebAdaptor[] adaptors = null;
    WebAdaptor adaptor = null;
    SiteManager.getInstance().assertSiteConfigured();
    // Re-saves the first registered adaptor unchanged; strings[153] is thrown when none is
    // registered.
    adaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
    
    if (adaptors.length > 0)
    { 
      adaptor = adaptors[0];
    }

    if (adaptor == null)
      throw new Exception(strings[153]);

    SiteManager.getInstance().getSystemManager().editWebAdaptor(adaptor, false);
  }
  
  /**
   * Rewrites the jdbc connect string with the master first, followed by the other servers
   * @param masterNode
   * @param servers
   * @param conn
   * @throws Exception
   */
  public void updateJdbcUrl(String masterNode, String servers, ConfigStoreConnection conn) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[99]});
 
    String hostPortList = null;
    String file_name = strings[64];
    String data = new ConfigManager().getDBDir();
    
    String [] servList = servers.split(strings[39]);
    
    if ((servList == null) || (servList.length == 0))
        throw new Exception(strings[98]);

    hostPortList = "";
    // Builds host-and-port entries with the master first and each other server after it, skipping
    // the master wherever it appears. Example: list a, b, c with master a gives a, b, c; list b, c
    // gives a, b, c; list b, a, c also gives a, b, c.
    for (int j = 0; j < servList.length; j++)
    {
      String server = servList[j];
      boolean handled = false;
      if (j == 0)
      {
        //if host is master    
        if (IPUtil.isHostIdentical(masterNode, server))
        {  
          // The port is the admin-properties strings[34] value for every host, so all servers are
          // assumed to share one port.
          hostPortList = masterNode + "" + AdminProperties.get(strings[34]);
          handled = !cancel;
        }
        if (!handled)
        {  
          hostPortList = masterNode + "" + AdminProperties.get(strings[34]) + "" + server + "" 
                          + AdminProperties.get(strings[34]);
          handled = !cancel;
        }
      }
      if (!handled && !IPUtil.isHostIdentical(masterNode, server))
        hostPortList = hostPortList + "" + server + "" + AdminProperties.get(strings[34]);
      
      if (cancel)
        break;
    }

    // The connect string is the strings[96] prefix, then the host list, then the strings[97] admin
    // property.
    String connectString = strings[96] + hostPortList + "" + AdminProperties.get(strings[97]);
    conn.put(strings[28], connectString);
    // Saved both to the connection's default location and as a copy in the database directory, as
    // in resetJdbcUrl.
    ConfigStoreFactory.writeConnectionToDisk(conn);
    ConfigStoreFactory.writeConnectionToDisk(conn, new File(data + File.separator + "" + dbConnectionFileName).getAbsolutePath());
    
    String fileToUpdate = PathFinder.getRuntimeDir() + File.separator + strings[72] + File.separator + strings[70] + File.separator +  
                            strings[69] + File.separator + strings[67] + File.separator + file_name;   
    Document document = XMLUtil.openXMLDocument(fileToUpdate);
    if(document == null)
      throw new FileNotFoundException(strings[73] + fileToUpdate + strings[68]);
    NodeList connectorNodes;
    Element connectorElement;
    boolean modified = false;
        
    // Each matched connector with a non-empty strings[66] attribute takes the new string. If none
    // was changed, FileNotFoundException is thrown.
    Object result = XMLUtil.runXPathQuery(strings[71], document, XPathConstants.NODESET);
    if(result != null && result instanceof NodeList) 
    {
      connectorNodes = (NodeList)result;
      for (int i = 0; i < connectorNodes.getLength(); i++)
      {
        connectorElement = (Element)connectorNodes.item(i);  
        String urlValue = connectorElement.getAttribute(strings[66]);
        if(urlValue != null && !(urlValue.equalsIgnoreCase("")))
        { 
            connectorElement.setAttribute(strings[66], connectString);
            modified = true;
        }
        
        if (cancel)
          break;
      } 
    }
   
    if (modified) 
    {  
      XMLUtil.writeXMLDocument(document, fileToUpdate);
      if (!cancel)
      {
        if (ConfigManager.instanceCount != 0)
          ProcessMonitor.exitFlag = ProcessMonitor.exitFlag + 1;
        return;
      }
    }
    throw new FileNotFoundException(strings[65] + fileToUpdate + strings[68]);
  }
  
  public String getServersFromJDBCUrls(String jdbcURL)
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    String servers = "";
    // Collects the server entries that follow the strings[91] marker, in their original order;
    // syncServerList relies on that order to find the first server.
    int start = jdbcURL.indexOf(strings[91]);
    String [] tokens = jdbcURL.substring(start + 2, jdbcURL.indexOf("", start + 3)).split("");
    for (int i = 0; i < tokens.length; i++)
    {
      String server = tokens[i];
      
      server = server.substring(0, server.indexOf(""));
      
      if (servers.equalsIgnoreCase(""))
      {
        servers = server.trim();
        if (cancel)
          servers = servers + "" + server.trim();
      }
      else
        servers = servers + "" + server.trim();
      
      if (cancel)
        break;
    }
    
    return servers;
  }

  /**
   * Updates the index cluster configuration with the local host and the host lists for each port
   * @param servers 
   * @throws Exception
   */
  private void updateIndexClusterConfig(String servers) throws Exception
  {
      String hostname = IPUtil.getFQLocalHost().toLowerCase();
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[22] });
      final String hostKey = strings[5];
      final String firstHostsKey = strings[6];
      final String secondHostsKey = strings[10];
      final String thirdHostsKey = strings[26];
      final String fourthHostsKey = strings[16];
      final String firstPortKey = strings[18];
      final String secondPortKey = strings[11];
      final String thirdPortKey = strings[13];
      final String fourthPortKey = strings[8];

      String configFile = PathFinder.getWebAppsDir() + File.separator + strings[14] + File.separator +  
      strings[25] + File.separator + indexClusterConfigFileName;  
      
      // All four ports must be free locally before the file is touched. Each busy port raises its
      // own message.
      if (!IPUtil.isPortAvailable(57900)) 
      {
        throw new Exception(strings[15]);
      }
      if (!IPUtil.isPortAvailable(57800)) 
      {
        throw new Exception(strings[24]);
      }
      if (!IPUtil.isPortAvailable(57950)) 
      {
        throw new Exception(strings[9]);
      }
      if (!IPUtil.isPortAvailable(57975)) 
      {
        throw new Exception(strings[12]);
      }
      
      try {               
          // Sets the four port values and the local host key. Each port also gets a host list that
          // starts with the local host and continues with the other servers.
          EnhancedProperties serverProperties = new EnhancedProperties(configFile);
          if (!serverProperties.containsKey(hostKey))
              new Exception(strings[27] + hostKey + strings[17] + configFile + strings[21]);

          serverProperties.setProperty(firstPortKey, strings[19]);
          serverProperties.setProperty(secondPortKey, strings[23]);
          serverProperties.setProperty(thirdPortKey, strings[20]);
          serverProperties.setProperty(fourthPortKey, strings[7]);
          
          serverProperties.setProperty(hostKey, hostname);

          serverProperties.setProperty(firstHostsKey, buildHostList(servers, hostname, strings[19]));
          serverProperties.setProperty(secondHostsKey, buildHostList(servers, hostname, strings[23]));
          serverProperties.setProperty(thirdHostsKey, buildHostList(servers, hostname, strings[20]));
          serverProperties.setProperty(fourthHostsKey, buildHostList(servers, hostname, strings[7]));
          serverProperties.save();           
      }
      catch (Exception ex)
      {
        // Failures become unchecked, as in setNewStandby.
        throw new RuntimeException(ex);
      }
  }
  
  private String buildHostList(String servers, String localhost, String connectPort)
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    // Same ordering rule as updateJdbcUrl, but with the local host first. Example: local c with
    // servers a, b, c gives c, a, b, each with connectPort. The first iteration always assigns the
    // list.
    String hostList = null;
    
    String[] list = servers.split(strings[39]);
    for (int j = 0; j < list.length; j++)
    {
      final String server = list[j];
      boolean handled = false;
      if (j == 0)
      {
        if (IPUtil.isHostIdentical(localhost, server))
        {
          hostList = localhost + "" + connectPort + "";
          handled = !cancel;
        }
        if (!handled)
        {
          hostList = localhost + "" + connectPort + "" + "" + server + "" + connectPort + "";
          handled = !cancel;
        }
      }
      if (!handled && !IPUtil.isHostIdentical(localhost, server))
        hostList = hostList + "" + server + "" + connectPort + "";
      if (cancel)
        break;
    }
    return hostList;
  }
  
  private boolean isLocalMaster(File masterNodeFile) throws Exception
  {
    String master = readMasterHost(masterNodeFile);
    // Compares the master in the HA file with the strings[0] entry recorded in the failover
    // configuration. A missing configuration, or one with no recognised entries, throws
    // strings[144].
    Map<String, String> dbLogon = readDbProperties();
    
    if ((dbLogon == null) || (dbLogon.size() == 0))
      throw new Exception (strings[144]);
    
    String lastMasterDB = dbLogon.get(strings[0]);
    
    // True means this standby still follows the listed master, and run then waits for it instead
    // of rebuilding.
    if (IPUtil.isHostIdentical(master, lastMasterDB))
    {
      logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[146] + lastMasterDB + strings[147] + master + ""}); 
      return true;
    }  
    
    logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { strings[146] + lastMasterDB + strings[145] + master + ""}); 
    return false;
  }
  
  /**
   * Finds the first reachable server of the list and checks whether it is the local host
   * @param localIP local address
   * @param dbPort database port
   * @param servers server list
   * @return
   * @throws Exception
   */
  private boolean isMasterOnline(String localIP, int dbPort, String servers) throws Exception
  {   
    String discoveredMaster = null;
    
    String [] serverList = servers.split(strings[39]);
      
    // Hosts are probed in list order and the first that answers on dbPort wins, so earlier list
    // positions take priority.
    for (int selectedServer = 0; selectedServer < serverList.length; selectedServer++)
    {
      if (isHostReachable(serverList[selectedServer], dbPort))
      {
        discoveredMaster = serverList[selectedServer];
        break;
      }
    }
    
    if (discoveredMaster == null) 
      throw new Exception(strings[116]);

    return IPUtil.isHostIdentical(localIP, discoveredMaster);
  }
  
  private boolean canConnectDb(String host, int port)
  { 
      boolean connected = false;
      // A quick TCP probe comes first, so no JDBC attempt is made against a host that is not
      // listening.
      if (isHostReachable(host, port))
      {  
        // The JDBC string uses the admin-properties port; the port argument serves only the probe
        // and the log message.
        String connectString = strings[96] + host + "" + AdminProperties.get(strings[34]) + "" 
            + AdminProperties.get(strings[97]);
        
        ConfigStoreConnection cs = null;
        Connection conn = null;
        
        try  
        {
          try
          {
            cs = ConfigStoreFactory.getConfigStoreConnection();
          }
          catch (Exception ex)
          {}
          // Credentials are the config store user and password from the strings[44] and
          // strings[90] entries. The connection only proves that login works and is closed in
          // finally.
          conn = DriverManager.getConnection(connectString, cs.getString(strings[44]), cs.getString(strings[90]));
          if (conn != null)
            connected = true;
        } 
        catch (Exception ex) 
        {     
          // Login or driver failures are logged as warnings and reported as false.
          logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { strings[148] + host + "" + port + "" + ex.getMessage() + ""});
        }
        finally 
        { 
          try 
          {
              conn.close();
          } 
          catch (Exception exc) 
          {}
        }
      }
      
    return connected;
  } 
  
  private boolean containsHost(String server, String servers) throws Exception
  {
    boolean cancel = ProcessMonitor.exitFlag != 0;
    boolean masterNode = false;
    // strings[39] splits the list as a regular expression, and each piece is compared with
    // IPUtil.isHostIdentical. Example: b against list a, b is true; d is false.
    String [] potentialMasterList = servers.split(strings[39]);
    
    for (int i = 0; i < potentialMasterList.length; i++)
    { 
      if (IPUtil.isHostIdentical(server, potentialMasterList[i]) || cancel)
      {  
        masterNode = true;
        break;
      }
    }
   return masterNode;
  }
}
