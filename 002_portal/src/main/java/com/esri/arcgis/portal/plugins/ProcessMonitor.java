/*
 * Keeps a node's database and web server processes running, and stops both when the plugin is
 * stopped. load reads an optional poll interval, and start launches one daemon MonitorThread. On
 * each pass that thread ends processes listed in a termination file, restarts the database when
 * the configured store type matches and the server is down, and restarts the web server when it is
 * down. stop sets the shared volatile flag the thread polls, then shuts down web server and
 * database in parallel. If the two shutdowns do not finish in time, it falls back to killing
 * processes from pid files.
 */
package com.esri.arcgis.portal.plugins;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.Messages;
import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.impl.ConfigManager;
import com.esri.arcgis.portal.impl.NodeAgent;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Plugin whose state is shared between the agent's calling thread and the MonitorThread started by
 * start. Call load before start, because start and the thread log through the logger that load
 * assigns.
 */
public class ProcessMonitor implements NodeAgentPlugin {

    private Logger logger = null;
    /**
     * Written by start and stop and read by MonitorThread on every pass. It is volatile so the
     * thread sees a stop request without further locking.
     */
    private volatile boolean stopRequested = false;
    private Map<String, String> properties = null;
    /**
     * Sleep between monitoring passes, in milliseconds. The default of 60000 is one minute, and
     * load replaces it when its property is present.
     */
    private long pollIntervalMillis = 60000L;
    /**
     * Read once by each MonitorThread when it starts running. A nonzero value makes that thread
     * leave its inner loops after the first item or failure, instead of retrying or continuing.
     */
    public static int exitFlag;

    /**
     * Filled once by the static initializer below with ten entries, then read by index for
     * messages, the plugin name, file names and a property key.
     */
    private static final String[] strings;

    // Decodes the encoded string table.
    static {
        // The table gets ten slots. The switch on step decides which slot each decoded string goes
        // into.
        String[] decoded = new String[10];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character string enters the XOR step at once. Any other length first checks
            // whether pos has reached the end.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    // Each pass of this loop XORs one character with a key chosen by its position
                    // modulo 5. With pos 7, for example, 7 % 5 is 2, so the key is 17.
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 42;
                                break;
                            case 1:
                                key = 50;
                                break;
                            case 2:
                                key = 17;
                                break;
                            case 3:
                                key = 46;
                                break;
                            default:
                                key = 120;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // Whenever limit is nonzero the loop breaks after one character, so
                        // characters are decoded one per trip through the outer state machine.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been processed and the buffer
                // becomes the decoded string.
                if ((limit = limit) <= pos) {
                    String plain = new String(buffer).intern();
                    int end = limit;
                    // nextStep starts at -1, so the default branch fills slot 0 first. Each case n
                    // then fills slot n+1 and moves to case n+1. Case 8 writes slot 9 and
                    // publishes the array, ending the decode.
                    switch (step) {
                        case 0:
                            target[slot] = plain;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = plain;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[slot] = plain;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[slot] = plain;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[slot] = plain;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[slot] = plain;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[slot] = plain;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[slot] = plain;
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            nextStep = 8;
                            continue decode;
                        case 8:
                            target[slot] = plain;
                            strings = decoded;
                            break decode;
                        default:
                            target[slot] = plain;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    @Override
    public String getName() {
        // The plugin's name is the entry in slot 5 of the decoded table.
        return ProcessMonitor.strings[5];
    }

    @Override
    public void load(final Map<String, String> props, final NodeAgentContext context) throws NodeAgentException {
        // The map is only stored here. The only property this method reads is the poll interval.
        this.properties = props;
        this.logger = context.getLogger();
        // The property is read in minutes and converted to milliseconds. For example, "5" gives 5
        // * 60 * 1000 = 300000 ms. A non-numeric value makes Long.parseLong throw
        // NumberFormatException out of load, and the previous interval is kept.
        if (props.containsKey(ProcessMonitor.strings[8])) {
            this.pollIntervalMillis = Long.parseLong(props.get(ProcessMonitor.strings[8])) * 60 * 1000L;
        }
    }

    @Override
    public void install() throws NodeAgentException {
    }

    @Override
    public void start() throws NodeAgentException {
        // The flag is cleared so that a plugin that was stopped earlier can be started again.
        // Otherwise the new thread would leave its loop straight away.
        this.stopRequested = false;
        try {
            this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { ProcessMonitor.strings[9] });
            // The thread is not kept in a field. stop cannot join or interrupt it, and can only
            // signal it through stopRequested.
            final MonitorThread monitorThread = new MonitorThread();
            // A daemon thread does not keep the JVM alive by itself.
            monitorThread.setDaemon(true);
            monitorThread.start();
        } catch (final Exception ex) {
            this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
                    new String[] { Messages.PROCESS_MON_FAILED_TO_START.message() + " " + ex.getLocalizedMessage() });
            throw new NodeAgentException(ex);
        }
    }

    @Override
    public void stop() throws NodeAgentException {
        // Setting the flag first stops MonitorThread from restarting the database or web server
        // while they are being shut down below.
        this.stopRequested = true;
        // Deleting a pending termination file keeps a still-running monitor pass from acting on it
        // during shutdown.
        final File processTerminationFile = PathFinder.getProcessTerminationFile();
        if (processTerminationFile.exists()) {
            processTerminationFile.delete();
        }
        try {
            this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { Messages.STOPPING_PROCESS_MON.message() });
            // The count of 2 matches the two shutdown tasks. Each task counts down in a finally
            // block, so a failed shutdown still releases the wait.
            final CountDownLatch latch = new CountDownLatch(2);
            Runnable stopWebServerTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE,
                                new String[] { Messages.STOPPING_WEB_SERVER.message() });
                        ProcessMonitor.this.stopWebServer();
                    } catch (final Exception ex) {
                        // The exception is rethrown inside the worker thread, where it ends that
                        // thread. It does not reach stop's catch block, which only sees failures
                        // on the calling thread.
                        throw new RuntimeException(ex);
                    } finally {
                        latch.countDown();
                    }
                }
            };
            // Web server and database are stopped on separate daemon threads so that both run at
            // once. A hung stop call cannot then block the other, or keep the JVM alive.
            Thread t1 = new Thread(stopWebServerTask);
            t1.setDaemon(true);
            t1.start();
            Runnable stopDBServerTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE,
                                new String[] { Messages.STOPPING_DATABASE.message() });
                        ProcessMonitor.this.stopDatabase();
                    } catch (final Exception ex) {
                        throw new RuntimeException(ex);
                    } finally {
                        latch.countDown();
                    }
                }
            };
            Thread t2 = new Thread(stopDBServerTask);
            t2.setDaemon(true);
            t2.start();

            // The wait is 10 units of NodeAgent.THREAD_KILL_WAIT_TIME_UNITS. If both tasks have
            // not counted down by then, await returns false and every process recorded in pid
            // files is killed as a fallback.
            if (!latch.await(10L, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS)) {
                this.logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { ProcessMonitor.strings[6] });
                ProcessUtil.killProcessesFromPidFiles();
            }
            // This completion message is logged whether the shutdown was orderly or used the
            // pid-file fallback.
            this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { ProcessMonitor.strings[7] });
        } catch (final Exception ex) {
            this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
                    new String[] { Messages.PROCESS_MON_FAILED_TO_STOP.message() + " " + ex.getLocalizedMessage() });
            throw new NodeAgentException(ex);
        }
    }

    @Override
    public void uninstall() throws NodeAgentException {
        // Uninstalling does the same work as stop, including the parallel shutdown and the
        // pid-file fallback.
        stop();
    }

    @Override
    public boolean isPeriodicTask() {
        return false;
    }

    @Override
    public long getPeriodicInterval() {
        return 0;
    }

    /**
     * Starts the database server only when the configured data directory lists at least one entry.
     * listFiles returns null when the path is not a readable directory, and that case is skipped
     * as well, so a missing or empty directory starts nothing.
     */
    private void startDatabase() throws Exception {
        final ConfigManager configman = new ConfigManager();
        final String dbDir = configman.getDBDir();
        final File dbDirFile = new File(dbDir);
        final File[] dbDirFiles = dbDirFile.listFiles();
        if ((dbDirFiles != null) && (dbDirFiles.length > 0)) {
            final int dbPort = configman.getDBPort();
            // The database log goes into a subdirectory of the configured log directory, which is
            // created on first use.
            File logDir = new File((configman.getLogDir() + File.separator + ProcessMonitor.strings[0]));
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            final String logFile = logDir.getAbsolutePath() + File.separator + ProcessMonitor.strings[1];
            // The call receives the database home directory, data directory, log file path and
            // port taken from ConfigManager.
            PostgresUtil.startServer(PathFinder.getDBHomeDir(), dbDir, logFile, dbPort);
        }
    }

    /**
     * Stops the server for the same data directory and port that startDatabase uses. This is run
     * on a worker thread from stop.
     */
    private void stopDatabase() throws Exception {
        final ConfigManager configman = new ConfigManager();
        final String dbDir = configman.getDBDir();
        final int dbPort = configman.getDBPort();
        PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, dbPort);
    }

    private void startWebServer() throws Exception {
        new ConfigManager();
        this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { ProcessMonitor.strings[2] });
        // Processes recorded under the pid-file name in slot 4 are killed before startup. A
        // leftover instance therefore cannot hold the web server's resources when the new one
        // starts.
        ProcessUtil.killProcessesFromPidFiles(ProcessMonitor.strings[4]);
        TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
        this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { ProcessMonitor.strings[3] });
    }

    /**
     * Asks the web server to stop, then kills whatever is still recorded under the same pid-file
     * name that startWebServer clears.
     */
    private void stopWebServer() throws Exception {
        TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
        ProcessUtil.killProcessesFromPidFiles(ProcessMonitor.strings[4]);
    }

    /**
     * Polling loop started by start. It repeats three independent checks (termination file,
     * database, web server) and then sleeps pollIntervalMillis, until stopRequested is set. Each
     * check has its own catch, so a failure in one does not skip the others in the same pass.
     */
    private class MonitorThread extends Thread {
        /**
         * Sixteen entries, filled by the initializer below and read by index for log messages,
         * file names, property keys and compared values.
         */
        private static final String[] strings;

        // Decodes the encoded string table.
        static {
            // This works like the outer class's table, but with sixteen slots and its own five-key
            // XOR cycle. The default branch fills slot 0, each case n fills slot n+1, and case 14
            // fills slot 15 and publishes the array.
            String[] decoded = new String[16];
            String[] target = decoded;
            int slot = 0;
            String encoded = "";
            int nextStep = -1;
            decode: while (true) {
                int step = nextStep;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                int limit = length;
                char[] buffer = chars;
                int state;
                if (length == 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state == 0) {
                        char[] work = buffer;
                        int at = pos;
                        // One character per pass, XORed with a key chosen by its position modulo
                        // 5. With pos 3, for example, 3 % 5 is 3, so the key is 45.
                        while (true) {
                            char ch = work[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 52;
                                    break;
                                case 1:
                                    key = 35;
                                    break;
                                case 2:
                                    key = 82;
                                    break;
                                case 3:
                                    key = 45;
                                    break;
                                default:
                                    key = 121;
                                    break;
                            }
                            work[at] = (char) (ch ^ key);
                            pos++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            work = buffer;
                            at = limit;
                        }
                        state = 1;
                        continue;
                    }
                    // When pos reaches the length, the buffer is turned into a string and stored
                    // in the slot selected by the switch on step.
                    if ((limit = limit) <= pos) {
                        String plain = new String(buffer).intern();
                        int end = limit;
                        switch (step) {
                            case 0:
                                target[slot] = plain;
                                target = decoded;
                                slot = 2;
                                encoded = "";
                                nextStep = 1;
                                continue decode;
                            case 1:
                                target[slot] = plain;
                                target = decoded;
                                slot = 3;
                                encoded = "";
                                nextStep = 2;
                                continue decode;
                            case 2:
                                target[slot] = plain;
                                target = decoded;
                                slot = 4;
                                encoded = "";
                                nextStep = 3;
                                continue decode;
                            case 3:
                                target[slot] = plain;
                                target = decoded;
                                slot = 5;
                                encoded = "";
                                nextStep = 4;
                                continue decode;
                            case 4:
                                target[slot] = plain;
                                target = decoded;
                                slot = 6;
                                encoded = "";
                                nextStep = 5;
                                continue decode;
                            case 5:
                                target[slot] = plain;
                                target = decoded;
                                slot = 7;
                                encoded = "";
                                nextStep = 6;
                                continue decode;
                            case 6:
                                target[slot] = plain;
                                target = decoded;
                                slot = 8;
                                encoded = "";
                                nextStep = 7;
                                continue decode;
                            case 7:
                                target[slot] = plain;
                                target = decoded;
                                slot = 9;
                                encoded = "";
                                nextStep = 8;
                                continue decode;
                            case 8:
                                target[slot] = plain;
                                target = decoded;
                                slot = 10;
                                encoded = "";
                                nextStep = 9;
                                continue decode;
                            case 9:
                                target[slot] = plain;
                                target = decoded;
                                slot = 11;
                                encoded = "";
                                nextStep = 10;
                                continue decode;
                            case 10:
                                target[slot] = plain;
                                target = decoded;
                                slot = 12;
                                encoded = "";
                                nextStep = 11;
                                continue decode;
                            case 11:
                                target[slot] = plain;
                                target = decoded;
                                slot = 13;
                                encoded = "";
                                nextStep = 12;
                                continue decode;
                            case 12:
                                target[slot] = plain;
                                target = decoded;
                                slot = 14;
                                encoded = "";
                                nextStep = 13;
                                continue decode;
                            case 13:
                                target[slot] = plain;
                                target = decoded;
                                slot = 15;
                                encoded = "";
                                nextStep = 14;
                                continue decode;
                            case 14:
                                target[slot] = plain;
                                strings = decoded;
                                break decode;
                            default:
                                target[slot] = plain;
                                target = decoded;
                                slot = 1;
                                encoded = "";
                                nextStep = 0;
                                continue decode;
                        }
                    }
                    state = 0;
                }
            }
        }

        @Override
        public void run() {
            // exitFlag is copied once. Changes to it after this thread starts do not affect the
            // break decisions below.
            final int flag = ProcessMonitor.exitFlag;
            ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MonitorThread.strings[4] });
            while (!ProcessMonitor.this.stopRequested) {
                try {
                    try {
                        // A termination file asks the monitor to end processes. Each line is
                        // handed to ProcessUtil.killProcessesFromPidFiles as a pid-file selector.
                        final File processTerminationFile = PathFinder.getProcessTerminationFile();
                        if (processTerminationFile.exists()) {
                            ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MonitorThread.strings[7] });
                            final BufferedReader br = new BufferedReader(new FileReader(processTerminationFile));
                            try {
                                String line = null;
                                while (((line = br.readLine()) != null)) {
                                    ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MonitorThread.strings[6] + line });
                                    ProcessUtil.killProcessesFromPidFiles(line);
                                    ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MonitorThread.strings[11] });
                                    // With a nonzero flag, only the first line of the file is
                                    // acted on.
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                            } finally {
                                br.close();
                            }
                            // The file is deleted once all its lines are processed, so the same
                            // requests are not repeated on the next pass. The 5 second sleep
                            // follows the kills before the servers are checked.
                            if (processTerminationFile.exists()) {
                                processTerminationFile.delete();
                            }
                            Thread.sleep(5000);
                        }
                    } catch (final Exception ex) {
                        ProcessMonitor.this.logger.debug(ex);
                        ProcessMonitor.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
                                new String[] { MonitorThread.strings[13] + ex.getLocalizedMessage() });
                    }

                    try {
                        // check if the configuration store is up and running
                        ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
                        // With no config store connection, the database check is skipped for this
                        // pass. If getting the connection throws, the outer catch logs the skip at
                        // FINE level.
                        if (connection != null) {
                            try {
                                final ConfigManager configManager = new ConfigManager();
                                final String dbDir = configManager.getDBDir();
                                final int dbPort = configManager.getDBPort();
                                File connectionDetailsFile = new File((dbDir + File.separator + "" + MonitorThread.strings[12]));
                                // The store type starts from a value in the table. A
                                // connection-details file in the data directory overrides it with
                                // the type recorded on disk.
                                String storeTypeFromConfig = MonitorThread.strings[5];
                                final String configuredStoreType = AdminProperties.get(MonitorThread.strings[0]);
                                if (connectionDetailsFile.exists()) {
                                    storeTypeFromConfig = ConfigStoreFactory
                                            .readConnectionFromDisk(connectionDetailsFile.getAbsolutePath())
                                            .getString(MonitorThread.strings[3]);
                                }
                                // The database is restarted only when no stop is requested, the
                                // admin-configured store type equals the recorded type (ignoring
                                // case), and the server is not running. All three conditions must
                                // hold.
                                if (!ProcessMonitor.this.stopRequested && (configuredStoreType.equalsIgnoreCase(storeTypeFromConfig))
                                        && (!PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, dbPort))) {
                                    ProcessMonitor.this.logger.log(Level.WARNING, CommonLogCode.NO_CODE,
                                            new String[] { Messages.DB_SERVER_FOUND_STOPPED.message() });
                                    ProcessMonitor.this.startDatabase();
                                    // register apps
                                    SharingAPIClient client = new SharingAPIClient(connection);
                                    // After a restart, the apps registered in the database are
                                    // updated through the sharing API on the same connection.
                                    client.updateDBRegisteredApps(null, false);
                                    try {
                                        EnhancedProperties properties = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
                                        if (properties.containsKey(MonitorThread.strings[15])) {
                                            String sharedKey = properties.getString(MonitorThread.strings[15]);
                                            // The shared key is refreshed only when the gateway
                                            // config property holds the particular value in slot
                                            // 14.
                                            if (sharedKey.equalsIgnoreCase(MonitorThread.strings[14])) {
                                                // Because of the pre-decrement, counter 5 gives at
                                                // most four attempts (4, 3, 2, 1). Each failed
                                                // attempt waits 2 seconds before the next.
                                                int counter = 5;
                                                while (--counter > 0) {
                                                    try {
                                                        ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE,
                                                                new String[] { MonitorThread.strings[10] });
                                                        TokenConfig tokenConfig = SiteManager.getInstance().getSiteSecurityManager().getTokenConfiguration();
                                                        // A null token configuration writes nothing, but
                                                        // still reaches the break below and ends the
                                                        // retries.
                                                        if (tokenConfig != null) {
                                                            properties.setProperty(MonitorThread.strings[15], tokenConfig.getSharedKey());
                                                            properties.save();
                                                            EnhancedProperties ep = new EnhancedProperties(PathFinder.getConfigDir() + File.separator
                                                                    + MonitorThread.strings[2]);
                                                            // The second properties file only gets the key when
                                                            // it has none yet. An existing value there is kept,
                                                            // and the file is saved either way.
                                                            if (!ep.containsKey(MonitorThread.strings[9])) {
                                                                ep.addProperty(MonitorThread.strings[9], tokenConfig.getSharedKey());
                                                            }
                                                            ep.save();
                                                        }
                                                        break;
                                                    } catch (final Exception ex) {
                                                        Thread.sleep(2000);
                                                        // With a nonzero flag there is no retry after the
                                                        // first failure.
                                                        if (flag != 0) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (final Exception ex) {
                                        // ignored
                                    }
                                }
                            } catch (final Exception ex) {
                                // A failure in reading config, restarting the database or
                                // registering apps is logged, and the pass goes on to the web
                                // server check.
                                ProcessMonitor.this.logger.debug(ex);
                                ProcessMonitor.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { ex.getLocalizedMessage() });
                            }
                        }
                    } catch (final Exception ex) {
                        ProcessMonitor.this.logger.log(Level.FINE, CommonLogCode.NO_CODE, new String[] { Messages.SKIPPING_DB_CHECK.message() });
                    }

                    try {
                        // The web server is restarted whenever no stop is requested and TomcatUtil
                        // reports it is not running.
                        if (!ProcessMonitor.this.stopRequested && (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()))) {
                            ProcessMonitor.this.logger.log(Level.WARNING, CommonLogCode.NO_CODE,
                                    new String[] { Messages.WEB_SEVER_FOUND_STOPPED.message() });
                            ProcessMonitor.this.startWebServer();
                        }
                    } catch (final Exception ex) {
                        ProcessMonitor.this.logger.debug(ex);
                        ProcessMonitor.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE, new String[] { ex.getLocalizedMessage() });
                    }

                    // stop does not interrupt this thread, so a stop request takes effect only
                    // after this sleep ends. With the default interval that can take up to one
                    // minute.
                    Thread.sleep(ProcessMonitor.this.pollIntervalMillis);
                    // The flag is checked again after waking, so a stop that arrives during the
                    // sleep ends the loop with an exit message instead of starting another pass.
                    if (!ProcessMonitor.this.stopRequested) {
                        continue;
                    }
                    ProcessMonitor.this.logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { MonitorThread.strings[8] });
                    break;
                } catch (final OutOfMemoryError ex) {
                    ProcessMonitor.this.logger.log(Level.WARNING, CommonLogCode.NO_CODE,
                            new String[] { Messages.NODE_AGENT_OUT_OF_MEM.message() });
                    try {
                        Thread.sleep(5000L);
                    } catch (final InterruptedException i) {
                        break;
                    }

                } catch (final Exception ex1) {
                    ProcessMonitor.this.logger.debug(ex1);
                    ProcessMonitor.this.logger.log(Level.SEVERE, CommonLogCode.NO_CODE,
                            new String[] { MonitorThread.strings[1] + ex1.getLocalizedMessage() });
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }
    }
}
