package com.esri.arcgis.portal.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.PortalHomeFixture;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Runs ProcessMonitor and PostgresUtil against the copied portal home that PortalHomeFixture
 * provides.
 */
class ProcessMonitorTest extends PortalHomeFixture
{
  /**
   * Wraps the checked exception so this can serve as a waitFor condition and as the method
   * reference this::webServerRunning.
   */
  boolean webServerRunning()
  {
    try
    {
      return TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  void monitorKillsTheTerminationFileProcessesRestartsTheWebServerAndStopsIt() throws Exception
  {
    // The victim and the bystander are live processes with pid files in different runtime folders.
    // The stale pid file holds no number, so it has no process to kill, yet the assertions below
    // still expect it deleted.
    ProcessHandle victim = startProcess(RUNTIME + "victim/v.pid");
    write(RUNTIME + "stale/s.pid", "not a process id");
    ProcessHandle bystander = startProcess(RUNTIME + "bystander/b.pid");
    // each line names a folder of the runtime folder whose pid files' processes are to be killed
    write(RUNTIME + "terminate", "victim", "stale");
    // The empty connection file only has to exist. It makes the monitor check the database before
    // it starts the web server.
    write(CONNECTION, "");
    ProcessMonitor monitor = new ProcessMonitor();
    monitor.load(new HashMap<String, String>(), new NodeAgentContext());

    monitor.start();

    waitFor("the termination file is read and deleted", () -> !Files.exists(path(RUNTIME + "terminate")), 5);
    waitFor("its processes are killed", () -> !victim.isAlive(), 2);
    assertFalse(Files.exists(path(RUNTIME + "victim/v.pid")));
    assertFalse(Files.exists(path(RUNTIME + "stale/s.pid")));
    assertTrue(bystander.isAlive());
    assertFalse(webServerRunning(), "the monitor waits 5 s after the termination file");

    // The 15 s deadline covers the monitor's 5 s pause after the termination file plus the web
    // server's own start-up.
    waitFor("the stopped web server is started", this::webServerRunning, 15);
    // Taken while the server runs, so that after stop the test can wait for this very process to
    // end. The server may stop answering before its process is gone.
    ProcessHandle webServer = webServerPid();
    // before the start it kills the pid files of the runtime folder + strings[4], hidden "": all of them
    waitFor("every pid file's process is killed", () -> !bystander.isAlive(), 2);
    // the site is initialized (connection file), so the database is checked: ConfigManager.getDBDir needs the
    // root data folder's key, hidden "", which the configuration lacks; the check is logged and skipped
    assertTrue(loggedThrownIn("ConfigManager", "getDBDir"));

    monitor.stop();
    assertFalse(webServerRunning());
    waitFor("the web server's process ends", () -> !webServer.isAlive(), 10);
  }

  @Test
  void startAfterStopRunsTheMonitorAgain() throws Exception
  {
    // the web server runs, so that the first monitor does not start it and kill every pid file's process
    TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
    // The returned handle is unused. The call only makes sure the server is up before the first
    // monitor looks at it.
    webServerPid();
    ProcessMonitor monitor = new ProcessMonitor();
    monitor.load(new HashMap<String, String>(), new NodeAgentContext());
    monitor.start();
    // Stopped at once, before the termination file exists. Only the restarted monitor can then
    // kill the victim, which proves that start works again after stop.
    monitor.stop();
    ProcessHandle victim = startProcess(RUNTIME + "victim/v.pid");
    write(RUNTIME + "terminate", "victim");

    monitor.start();
    waitFor("the restarted monitor kills the termination file's processes", () -> !victim.isAlive(), 5);
    monitor.stop();
  }

  @Test
  void postgresUtilStartsChecksAndStopsTheDatabaseThroughTheStandInPgCtl() throws Exception
  {
    // Without a PostgreSQL install the test is skipped rather than failed.
    File[] installed = new File("/usr/lib/postgresql").listFiles();
    assumeTrue(installed != null && installed.length > 0, "PostgreSQL (Debian's postgresql) is installed");
    String dbHome = PathFinder.getDBHomeDir();
    Path data = Files.createDirectories(tmp.resolve("pgdata"));
    Path logs = Files.createDirectories(tmp.resolve("pglogs"));
    if ("root".equals(System.getProperty("user.name")))
    {
      // the stand-in pg_ctl runs PostgreSQL as postgres: it needs the way in and owns the folders it writes
      Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
      UserPrincipal postgres = tmp.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
      Files.setOwner(data, postgres);
      Files.setOwner(logs, postgres);
    }
    // Trust authentication and the user portal let the later checks connect without a password.
    Process initdb = new ProcessBuilder(dbHome + "/bin/pg_ctl", "initdb", "-s", "-D", data.toString(), "-o", "-A trust -U portal")
        .inheritIO().start();
    assertEquals(0, initdb.waitFor());
    // no unix socket: this machine's socket folder may be missing; the server listens on localhost
    Files.writeString(data.resolve("postgresql.conf"), "\nunix_socket_directories = ''\n", StandardOpenOption.APPEND);
    int port;
    // Port 0 lets the system pick a free port. The socket is closed again before PostgreSQL binds
    // the same number.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }

    assertFalse(PostgresUtil.isServerRunning(dbHome, data.toString(), port));
    PostgresUtil.startServer(dbHome, data.toString(), logs.resolve("postgres.log").toString(), port);
    try
    {
      assertTrue(PostgresUtil.isServerRunning(dbHome, data.toString(), port));
      // A plain TCP connection shows the server really listens on localhost, independent of what
      // isServerRunning reports.
      new Socket("localhost", port).close();
    }
    finally
    {
      // Stops the database even when an assertion above fails, so no server stays running after
      // the test.
      PostgresUtil.stopServer(dbHome, data.toString(), port);
    }
    assertFalse(PostgresUtil.isServerRunning(dbHome, data.toString(), port));
  }
}
