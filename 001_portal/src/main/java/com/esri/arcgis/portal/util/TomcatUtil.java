/*
 * Judges whether the server runs only from the pid file, treating it as running when the file
 * names a live process id. Start and stop run the script, then poll that state every 200 ms for up
 * to 30 seconds and throw an exception on timeout.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Starts, stops and checks the web server of a Tomcat home through its startup and shutdown scripts.
 * The server's process id is kept in temp/catalina.pid of the home.
 */
public class TomcatUtil
{
    /**
     * Both start and stop give up once this many milliseconds have passed since the script
     * returned.
     */
    private static final long WAIT_MILLIS = 30000L;

    public static boolean isServerRunning(String webServerHome) throws Exception
    {
        return serverProcess(webServerHome).map(ProcessHandle::isAlive).orElse(false);
    }

    public static void startServer(String webServerHome) throws Exception
    {
        if (isServerRunning(webServerHome))
            return;
        runScript(webServerHome, "startup");
        long timeoutAt = System.currentTimeMillis() + WAIT_MILLIS;
        while (!isServerRunning(webServerHome)) {
            if (System.currentTimeMillis() > timeoutAt)
                throw new Exception("The web server of " + webServerHome + " did not start");
            Thread.sleep(200);
        }
    }

    public static void stopServer(String webServerHome) throws Exception
    {
        // Keeps the handle found before shutdown, so the wait below follows that exact process
        // even if the pid file changes or is removed.
        Optional<ProcessHandle> server = serverProcess(webServerHome);
        if (!server.map(ProcessHandle::isAlive).orElse(false))
            return;
        runScript(webServerHome, "shutdown");
        long timeoutAt = System.currentTimeMillis() + WAIT_MILLIS;
        while (server.get().isAlive()) {
            if (System.currentTimeMillis() > timeoutAt)
                throw new Exception("The web server of " + webServerHome + " did not stop");
            Thread.sleep(200);
        }
        // Removed only after the process has ended, so a later check cannot match a reused id to
        // an unrelated process.
        pidFile(webServerHome).delete();
    }

    /** The process that the pid file names, if the file names one. */
    private static Optional<ProcessHandle> serverProcess(String webServerHome) throws IOException
    {
        File pidFile = pidFile(webServerHome);
        if (!pidFile.isFile())
            return Optional.empty();
        // Reads the whole file and trims it; an empty file or anything that is not a decimal id
        // counts as no server.
        String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        try {
            return ProcessHandle.of(Long.parseLong(pid));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static File pidFile(String webServerHome)
    {
        return new File(webServerHome, "temp" + File.separator + "catalina.pid");
    }

    private static void runScript(String webServerHome, String name) throws Exception
    {
        String script = File.separator + "bin" + File.separator + name + (OSUtil.isWindows() ? ".bat" : ".sh");
        ProcessBuilder builder = ProcessUtil.generateShellProcessBuilder(webServerHome, script, new String[0]);
        // CATALINA_PID makes the script write the process id to the same file serverProcess reads,
        // and the two homes point the script at this installation.
        builder.environment().put("CATALINA_HOME", webServerHome);
        builder.environment().put("CATALINA_BASE", webServerHome);
        builder.environment().put("CATALINA_PID", pidFile(webServerHome).getAbsolutePath());
        builder.redirectErrorStream(true);
        ProcessUtil.waitForProcessExec(builder, new ByteArrayOutputStream());
    }
}
