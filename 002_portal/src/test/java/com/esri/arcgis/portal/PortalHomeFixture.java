package com.esri.arcgis.portal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each test on its own copy of the stand-in portal home (stubs/portal-home), collects what the portal logger
 * logs, and kills the processes a test started or had started (the stand-in web server) when it ends.
 */
public abstract class PortalHomeFixture
{
  protected static final String RUNTIME = "framework/runtime/";
  protected static final String WEB_SERVER_PID = RUNTIME + "tomcat/temp/catalina.pid";
  protected static final String CONNECTION = "framework/etc/config-store-connection.properties";
  /**
   * This list is static and shared by every test in the JVM, and it is cleared before each test.
   * It is a copy-on-write list because plugin threads may log while a test reads it.
   */
  protected static final List<LogRecord> LOG = new CopyOnWriteArrayList<LogRecord>();
  private static final java.util.logging.Logger PORTAL_LOGGER = java.util.logging.Logger.getLogger("com.esri.arcgis.portal");

  /**
   * The handler is added once per class load. Level ALL lets even the finest records reach the
   * list.
   */
  static
  {
    PORTAL_LOGGER.setLevel(java.util.logging.Level.ALL);
    PORTAL_LOGGER.addHandler(new Handler()
    {
      public void publish(LogRecord record) { LOG.add(record); }
      public void flush() { }
      public void close() { }
    });
  }

  @TempDir
  protected Path tmp;
  protected Path home;
  private final List<Long> started = new ArrayList<Long>();

  @BeforeEach
  void copyPortalHome() throws IOException
  {
    home = tmp.resolve("portal-home");
    FileUtil.copyDir("stubs/portal-home", home.toString(), true);
    // Setting this per test points the code under test at the fresh copy, because each test gets a
    // new temporary folder.
    System.setProperty("portal.home", home.toString());
    LOG.clear();
  }

  @AfterEach
  void killStartedProcesses() throws IOException
  {
    // A test that started the web server leaves this pid file behind. Reading it adds that pid to
    // the kill list below.
    if (Files.exists(path(WEB_SERVER_PID)))
      webServerPid();
    // ProcessHandle.of is empty for a process that has already ended, so ended ones are skipped.
    for (long pid : started)
      ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
  }

  protected Path path(String relative)
  {
    return home.resolve(relative);
  }

  protected Path write(String relative, String... lines) throws IOException
  {
    Path file = path(relative);
    Files.createDirectories(file.getParent());
    return Files.write(file, Arrays.asList(lines));
  }

  /** Starts a process that runs until it is killed and writes its id into the pid file. */
  protected ProcessHandle startProcess(String pidFile) throws IOException
  {
    // This needs a sleep program on the path. The process lives ten minutes unless it is killed.
    Process process = new ProcessBuilder("sleep", "600").start();
    started.add(process.pid());
    write(pidFile, String.valueOf(process.pid()));
    return process.toHandle();
  }

  /** The stand-in web server's process, recorded to be killed at the end. */
  protected ProcessHandle webServerPid() throws IOException
  {
    // Only the first line of the pid file is read, trimmed, and it must be a number.
    long pid = Long.parseLong(Files.readAllLines(path(WEB_SERVER_PID)).get(0).trim());
    started.add(pid);
    return ProcessHandle.of(pid).orElseThrow();
  }

  protected static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException
  {
    // Multiplying by 1000L keeps the arithmetic in long and avoids int overflow.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    // The condition is checked once more, so a pass at the deadline still counts and a failure
    // reports "what".
    assertTrue(condition.getAsBoolean(), what);
  }

  /** Whether an exception was logged that was thrown in the named method of the class. */
  protected static boolean loggedThrownIn(String className, String method)
  {
    return LOG.stream().anyMatch(record -> thrownIn(record.getThrown(), className, method));
  }

  /** Whether the exception or one of its causes was thrown in the named method of the class. */
  protected static boolean thrownIn(Throwable thrown, String className, String method)
  {
    for (Throwable t = thrown; t != null; t = t.getCause())
    {
      // Only the top frame of each throwable is compared. A throwable with an empty stack trace
      // makes this throw.
      StackTraceElement top = t.getStackTrace()[0];
      if (top.getClassName().endsWith(className) && top.getMethodName().equals(method))
        return true;
    }
    return false;
  }
}
