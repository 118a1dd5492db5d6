package com.esri.arcgis.portal.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.PortalHomeFixture;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HAPluginTest extends PortalHomeFixture
{
  /**
   * The URL names two database hosts on the same port.
   */
  static final String URL = "jdbc:postgresql://db1.example.com:7654,db2.example.com:7654/gwdb";
  static final String WEB = RUNTIME + "tomcat";

  HAPlugin loaded() throws Exception
  {
    HAPlugin plugin = new HAPlugin();
    // Empty properties leave the plugin on its defaults.
    plugin.load(new HashMap<String, String>(), new NodeAgentContext());
    return plugin;
  }

  @Test
  void monitorKillsTheTerminationFileProcessesThenStopsAtTheContentFolderAndStopStopsTheWebServer() throws Exception
  {
    ProcessHandle victim = startProcess(RUNTIME + "victim/v.pid");
    // Each line of the termination file names a folder of the runtime folder whose pid files name
    // processes to kill.
    write(RUNTIME + "terminate", "victim");
    // a site over two databases; PortalHA (PortalHA.java:1655) writes its JDBC URL under the hidden key "" that HAPlugin reads
    write(CONNECTION, "=" + URL);
    TomcatUtil.startServer(path(WEB).toString());
    ProcessHandle webServer = webServerPid();
    HAPlugin plugin = loaded();

    plugin.start();

    waitFor("the termination file is read and deleted", () -> !Files.exists(path(RUNTIME + "terminate")), 5);
    waitFor("its processes are killed", () -> !victim.isAlive(), 2);
    // 5 s later: two servers, so the HA files are looked for in the content folder, whose key is hidden ""
    waitFor("role resolution stops at ConfigManager.getContentDir", () -> loggedThrownIn("ConfigManager", "getContentDir"), 10);

    plugin.stop();
    // The server counts as stopped at once, while its process may take longer to end.
    assertFalse(TomcatUtil.isServerRunning(path(WEB).toString()));
    waitFor("the web server's process ends", () -> !webServer.isAlive(), 10);
  }

  @Test
  void stopEndsTheMonitorAndStartRunsItAgain() throws Exception
  {
    HAPlugin plugin = new HAPlugin();
    // a poll interval of 0 minutes, under its hidden key ""
    plugin.load(new HashMap<String, String>(Map.of("", "0")), new NodeAgentContext());
    plugin.start();
    plugin.stop();
    ProcessHandle victim = startProcess(RUNTIME + "victim/v.pid");
    write(RUNTIME + "terminate", "victim");
    Thread.sleep(500);
    assertTrue(victim.isAlive(), "the stopped monitor reads no termination file");

    plugin.start();
    waitFor("the restarted monitor kills the termination file's processes", () -> !victim.isAlive(), 5);
    plugin.stop();
  }

  @Test
  void roleResolutionAndStandbySetupStopAtTheMasterHostFile() throws Exception
  {
    HAPlugin plugin = loaded();
    File master = path("content/ha/master.properties").toFile();
    File servers = path("content/ha/servers.properties").toFile();
    // With no master file, the error message is that file's absolute path.
    assertEquals(master.getAbsolutePath(), assertThrows(Exception.class, () -> plugin.configureStandby("h", master, servers, false)).getMessage());
    // the master's key is hidden: "" (written so by PortalHA too)
    write("content/ha/master.properties", "master=db1.example.com");
    // A key other than "" is not the one that is read.
    assertThrows(PortalException.class, () -> plugin.configureStandby("h", master, servers, false));
    // split(strings[39]), hidden "", cuts the host name into characters: "more than one master"
    write("content/ha/master.properties", "=db1.example.com");
    for (Executable call : List.<Executable>of(() -> plugin.configureStandby("h", master, servers, false), () -> plugin.setNewStandby("h", master, servers)))
      assertEquals(Exception.class, assertThrows(Exception.class, call).getClass());

    // resolveRole, which the monitor reaches only past the content folder: a one-character master passes, but the
    // server list is read under the same key "" and so always names the master, which readServerList refuses
    write("content/ha/master.properties", "=a");
    // resolveRole is private, so it is reached by reflection.
    Method resolveRole = HAPlugin.class.getDeclaredMethod("resolveRole", File.class, String.class);
    resolveRole.setAccessible(true);
    InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> resolveRole.invoke(plugin, master, "a"));
    // The plugin's own exception is the cause of the InvocationTargetException.
    assertTrue(thrownIn(refused.getCause(), "HAPlugin", "readServerList"));
  }

  @Test
  void jdbcUrlRewritingAndDatabaseResetsStopAtTheDatabaseFolder() throws Exception
  {
    HAPlugin plugin = loaded();
    // indexOf(""), split("") and substring(0, indexOf("")): the servers come out as ""
    assertEquals("", plugin.getServersFromJDBCUrls(URL));

    write(CONNECTION, "=" + URL);
    ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
    File haFile = path("content/ha/servers.properties").toFile();
    for (Executable call : List.<Executable>of(() -> plugin.updateJdbcUrl("db1.example.com", "db1.example.com", connection),
        () -> plugin.resetJdbcUrl(connection), () -> plugin.resetDBConnection(connection), () -> plugin.blockDBAccess("h", haFile, haFile)))
      assertTrue(thrownIn(assertThrows(RuntimeException.class, call), "ConfigManager", "getDBDir"));
    // After the failed calls, the stored JDBC URL is unchanged.
    assertEquals(URL, ConfigStoreFactory.getConfigStoreConnection().getString(""));

    // stopDBServer runs dbHome + "" + "/" + "" + "/" + "": the folder itself, no program
    assertThrows(IOException.class, () -> HAPlugin.stopDBServer(PathFinder.getDBHomeDir(), tmp.toString(), 7654));
  }

  @Test
  void siteCallsReachTheSiteAndStopAtTheHiddenIndexOption() throws Exception
  {
    HAPlugin plugin = loaded();
    // Before a connection file exists, the site is not initialized.
    assertThrows(SiteNotInitializedException.class, plugin::updateWebAdaptor);
    // An empty connection file is enough to get past the site check.
    write(CONNECTION, "");
    assertEquals(Exception.class, assertThrows(Exception.class, plugin::updateWebAdaptor).getClass());
    SystemManager system = SiteManager.getInstance().getSystemManager();
    system.registerWebAdaptor(new WebAdaptor("https://portal.example.com/portal", "wa1.example.com", "10.0.0.1"), false);
    plugin.updateWebAdaptor();
    // the backup folder is the portal home + "" + "/" + "/" + "", its configuration file "" that folder: no file, no change
    plugin.resetWebAdaptor();
    assertEquals("wa1.example.com", system.getAllWebAdaptors()[0].getMachineName());
    // the same backup folder holds the index files "", so the folder itself is copied (empty) onto the web apps folder
    plugin.resetIndexClusterSetting();
    // The web apps folder ends up with nothing in it.
    assertEquals(0, path(WEB + "/webapps").toFile().list().length);

    TomcatUtil.startServer(path(WEB).toString());
    // The pid is recorded so that the web server is killed when the test ends.
    webServerPid();
    Exception reindex = assertThrows(Exception.class, plugin::doFullIndex);
    assertTrue(reindex.getMessage().contains(IndexOptions.class.getName()), reindex.getMessage());
  }

  @Test
  void propertiesAreWrittenAndReadRequiredOrOptional() throws Exception
  {
    String file = write("content/ha/servers.properties", "a=1").toString();
    HAPlugin.setProperty(file, "b", "2");
    assertEquals("2", HAPlugin.getProperty(file, "b"));
    // false marks the property optional, so a missing key gives null instead of an exception.
    assertNull(HAPlugin.getProperty(file, "c", false));
    assertThrows(PortalException.class, () -> HAPlugin.getProperty(file, "c"));
    // setProperty fails on a missing file rather than creating it.
    assertThrows(PortalException.class, () -> HAPlugin.setProperty(file + ".missing", "b", "2"));
  }
}
