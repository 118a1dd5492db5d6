/*
 * Every action runs pg_ctl as a child process and waits for it, with its output merged and
 * discarded. Start and status judge the result by the exit code.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Starts, stops and checks the PostgreSQL server of a data folder through pg_ctl of the database home. */
public class PostgresUtil
{
    public static boolean isServerRunning(String dbHome, String dataDir, int port) throws Exception
    {
        // The port is not passed on, because pg_ctl status looks only at the data folder; exit
        // code 0 means a server runs there.
        return pgCtl(dbHome, "status", "-D", dataDir) == 0;
    }

    public static void startServer(String dbHome, String dataDir, String logFile, int port) throws Exception
    {
        // -w waits until the server is up, and -o hands "-p 7654" (for port 7654) to the server
        // itself rather than to pg_ctl.
        int exitCode = pgCtl(dbHome, "start", "-w", "-D", dataDir, "-l", logFile, "-o", "-p " + port);
        if (exitCode != 0)
            throw new Exception("pg_ctl start ended with " + exitCode + ", see " + logFile);
    }

    public static void stopServer(String dbHome, String dataDir, int port) throws Exception
    {
        // Stop is skipped when status reports no server, and its exit code is not checked.
        if (isServerRunning(dbHome, dataDir, port))
            pgCtl(dbHome, "stop", "-w", "-m", "fast", "-D", dataDir);
    }

    private static int pgCtl(String dbHome, String... args) throws Exception
    {
        String script = File.separator + "bin" + File.separator + (OSUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl");
        ProcessBuilder builder = ProcessUtil.generateShellProcessBuilder(dbHome, script, args);
        builder.redirectErrorStream(true);
        return ProcessUtil.waitForProcessExec(builder, new ByteArrayOutputStream());
    }
}
