/*
 * Exercises the node agent through JMX, Manager's list reading, and the plugin and observer
 * managers driven in lifecycle order. Each test writes an XML list into its own portal home's
 * configuration folder, points a ListedPlugins or ListedObservers at it, then runs load, install,
 * start, stop and uninstall. Recorder, Untimed and Watcher append to CALLS, so assertions compare
 * the exact order of calls; CALLS is cleared before each test and is copy-on-write because timer
 * threads add to it while the test thread reads it.
 */
package com.esri.arcgis.portal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentObserver;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.PortalHomeFixture;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatUtil;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NodeAgentTest extends PortalHomeFixture
{
  /**
   * Static because the nested plugin classes are static and are created from their class names in
   * a list, so they cannot reach a test instance.
   */
  static final List<String> CALLS = new CopyOnWriteArrayList<String>();
  static final String PLUGINS = "com.esri.arcgis.portal.plugins.";
  /**
   * Its presence after uninstall tells whether the uninstall plugin has run.
   */
  static final String STARTUP = RUNTIME + "tomcat/bin/startup.sh";

  /** Managers that read the named list of the configuration folder in place of their own, whose name is hidden. */
  class ListedPlugins extends PluginManager
  {
    final String list;
    ListedPlugins(String list) { super(new NodeAgentContext()); this.list = list; }
    /**
     * The argument is ignored; Manager.load resolves the test's name against the configuration
     * folder and returns null if no such file exists.
     */
    @Override protected Map<String, Map<String, String>> load(String hiddenName) throws Exception { return super.load(list); }
  }

  class ListedObservers extends ObserverManager
  {
    final String list;
    ListedObservers(String list) { super(new NodeAgentContext()); this.list = list; }
    @Override protected Map<String, Map<String, String>> load(String hiddenName) throws Exception { return super.load(list); }
  }

  @BeforeEach
  void clearCalls()
  {
    CALLS.clear();
  }

  /** Writes a list of the configuration folder; each entry is a class name with name/value pairs of properties. */
  String list(String name, String[]... entries) throws Exception
  {
    // Entries need an odd length: the class, then name/value pairs. For example, {"X", "name",
    // "timer"} becomes <plugin class="X"><property name="name" value="timer"/></plugin>. Values
    // are not escaped, so they must hold no quotes or angle brackets.
    StringBuilder xml = new StringBuilder("<plugins>");
    for (String[] entry : entries)
    {
      xml.append("<plugin class=\"").append(entry[0]).append("\">");
      for (int i = 1; i < entry.length; i += 2)
        xml.append("<property name=\"").append(entry[i]).append("\" value=\"").append(entry[i + 1]).append("\"/>");
      xml.append("</plugin>");
    }
    write("framework/etc/" + name, xml.append("</plugins>").toString());
    return name;
  }

  @Test
  void nodeAgentServesItsOperationsOverJmxButLoadsNoPluginsUnderItsHiddenListName() throws Exception
  {
    // This process must outlive every lifecycle operation and die only on clean.
    ProcessHandle leftOver = startProcess(RUNTIME + "left/over.pid");
    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    // main ends by joining its own thread and never returns, so it runs on a daemon thread that
    // cannot keep the JVM alive; failure captures any construction or registration exception for
    // the wait message.
    Thread agent = new Thread(() -> {
      try { NodeAgent.main(new String[0]); } catch (Exception e) { failure.set(e); }
    });
    agent.setDaemon(true);
    agent.start();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("com.esri.arcgis.portal:type=NodeAgent");
    // main registers the bean only after the constructor has loaded both managers, so registration
    // signals that construction succeeded.
    waitFor("node agent registered over JMX, failure: " + failure, () -> server.isRegistered(name), 10);

    // The signature must name String[] because each operation takes a String[] of properties.
    for (String operation : new String[] { "install", "start", "stop", "uninstall", "upgrade" })
      server.invoke(name, operation, new Object[] { new String[0] }, new String[] { String[].class.getName() });
    // the managers read the list "" (PluginManager/ObserverManager STRINGS[3]): File(configDir, "") is the folder, not a
    // file, so Manager.load returns null and no plug-in is loaded: the uninstall plug-in would have emptied the runtime folder
    assertTrue(Files.exists(path(STARTUP)));
    assertTrue(leftOver.isAlive());

    server.invoke(name, "clean", new Object[] { new String[0] }, new String[] { String[].class.getName() });
    waitFor("clean kills the processes of the runtime folder's pid files", () -> !leftOver.isAlive(), 5);
    assertFalse(Files.exists(path(RUNTIME + "left/over.pid")));
  }

  @Test
  void managerReadsTheShippedPluginListButNothingUnderTheHiddenName() throws Exception
  {
    assertNull(new Manager().load(""));
    // The key order checks that the LinkedHashMap keeps the list's order.
    Map<String, Map<String, String>> shipped = new Manager().load("nodeagent.xml");
    assertEquals(List.of(PLUGINS + "ProcessMonitor", PLUGINS + "HAPlugin", PLUGINS + "UninstallPlugin"), new ArrayList<String>(shipped.keySet()));
  }

  @Test
  void shippedPluginsShareTheHiddenNameSoOnlyTheLastIsKept() throws Exception
  {
    // The server is started first so that a plugin stopping it would show; webServerPid records
    // its id for cleanup.
    TomcatUtil.startServer(PathFinder.getWebServerHomeDir());
    ProcessHandle webServer = webServerPid();
    PluginManager plugins = new ListedPlugins("nodeagent.xml");
    plugins.load();
    plugins.install();
    plugins.start();
    plugins.stop();
    // ProcessMonitor and HAPlugin stop the web server on stop; both were put under getName() "" and replaced
    assertTrue(webServer.isAlive());

    plugins.uninstall();
    // the one kept, UninstallPlugin, deletes the runtime files
    assertFalse(Files.exists(path(STARTUP)));
  }

  @Test
  void pluginsLoadStartPeriodicTasksAndUninstallWithTheUninstallPluginLast() throws Exception
  {
    // a plug-in that fails to load is skipped when its ignore flag is set; the flag's key is hidden: it is read as ""
    PluginManager plugins = new ListedPlugins(list("skip.xml", new String[] { "no.such.Plugin", "", "true" },
        new String[] { Recorder.class.getName(), "name", "timer" }, new String[] { PLUGINS + "UninstallPlugin" }));
    // The first entry names no class but sets the ignore flag, so loading is expected to go on
    // with the other two.
    plugins.load();
    plugins.install();
    plugins.start();
    // The interval is one minute, so a run within 5 seconds can only be the first, immediate one.
    waitFor("the periodic task runs at once", () -> CALLS.contains("timer run"), 5);
    plugins.stop();
    plugins.uninstall();
    // "runtime files: true" shows that the Recorder was uninstalled before UninstallPlugin deleted
    // the files.
    assertEquals(List.of("timer install", "timer start", "timer run", "timer stop", "timer uninstall, runtime files: true"), CALLS);
    assertFalse(Files.exists(path(STARTUP)));

    NodeAgentException missing = assertThrows(NodeAgentException.class,
        () -> new ListedPlugins(list("missing.xml", new String[] { "no.such.Plugin" })).load());
    // The loading failure is expected to arrive wrapped, with the ClassNotFoundException as its
    // cause.
    assertInstanceOf(ClassNotFoundException.class, missing.getCause());
    NodeAgentException notAPlugin = assertThrows(NodeAgentException.class,
        () -> new ListedPlugins(list("object.xml", new String[] { "java.lang.Object" })).load());
    // A listed class that is not a plugin is expected to fail with its class name as the cause's
    // message.
    assertEquals("java.lang.Object", notAPlugin.getCause().getMessage());

    PluginManager untimed = new ListedPlugins(list("untimed.xml", new String[] { Untimed.class.getName() }));
    untimed.load();
    // A periodic plugin that is not a TimerTask is expected to fail on start.
    assertThrows(RuntimeException.class, untimed::start);
  }

  @Test
  void periodicTasksRunAgainWhenStartedAgainAfterStopOrStart() throws Exception
  {
    PluginManager plugins = new ListedPlugins(list("timer.xml", new String[] { Recorder.class.getName(), "name", "timer" }));
    plugins.load();
    plugins.start();
    waitFor("the periodic task runs", () -> CALLS.contains("timer run"), 5);
    plugins.stop();
    plugins.start();
    // With a one-minute interval, each further run within 5 seconds must come from a new start.
    // That gives 2 runs after stop then start, and 3 after a second start with no stop between.
    waitFor("the periodic task runs again after stop", () -> CALLS.stream().filter("timer run"::equals).count() == 2, 5);
    plugins.start();
    waitFor("the periodic task runs again after start", () -> CALLS.stream().filter("timer run"::equals).count() == 3, 5);
    plugins.stop();
  }

  @Test
  void observersAreToldOfEachOperationAndMayVetoTheStart() throws Exception
  {
    // The unloadable observer is skipped through its ignore flag, leaving only Watcher.
    ObserverManager observers = new ListedObservers(list("observers.xml", new String[] { "no.such.Observer", "", "true" },
        new String[] { Watcher.class.getName() }));
    observers.load();
    observers.install(new String[] { "a" });
    // Watcher votes against starting, so the manager is expected to report the veto as false.
    assertFalse(observers.beforeStart());
    observers.afterStart();
    observers.beforeStop();
    observers.afterStop();
    observers.uninstall(new String[] { "b" });
    observers.upgrade();
    // "a" and "b" show that install and uninstall pass their arguments on to each observer.
    assertEquals(List.of("install a", "beforeStart", "afterStart", "beforeStop", "afterStop", "uninstall b", "upgrade"), CALLS);

    // A class that is not an observer fails to load.
    assertThrows(NodeAgentException.class, () -> new ListedObservers(list("object.xml", new String[] { "java.lang.Object" })).load());
  }

  /**
   * A periodic plugin that logs each lifecycle call under the name from its "name" property.
   * getName fails before load has stored the properties.
   */
  public static class Recorder extends NodeAgentPeriodicTask
  {
    Map<String, String> properties;
    public void load(Map<String, String> properties, NodeAgentContext context) { this.properties = properties; }
    public String getName() { return properties.get("name"); }
    public void install() { CALLS.add(getName() + " install"); }
    public void start() { CALLS.add(getName() + " start"); }
    public void stop() { CALLS.add(getName() + " stop"); }
    /**
     * Records whether the web server start script still exists when this plugin is uninstalled.
     */
    public void uninstall() { CALLS.add(getName() + " uninstall, runtime files: " + Files.exists(Path.of(PathFinder.getRuntimeDir(), "tomcat/bin/startup.sh"))); }
    public boolean isPeriodicTask() { return true; }
    /**
     * One minute, so a test sees only the immediate first run of each start.
     */
    public long getPeriodicInterval() { return 1; }
    public void run() { CALLS.add(getName() + " run"); }
  }

  /** Periodic, but not a NodeAgentPeriodicTask. */
  public static class Untimed implements NodeAgentPlugin
  {
    public void load(Map<String, String> properties, NodeAgentContext context) { }
    public void install() { }
    public void start() { }
    public void stop() { }
    public void uninstall() { }
    public boolean isPeriodicTask() { return true; }
    public long getPeriodicInterval() { return 1; }
    public String getName() { return "untimed"; }
  }

  /**
   * Logs each notification and always vetoes the start.
   */
  public static class Watcher implements NodeAgentObserver
  {
    public void load(Map<String, String> properties, NodeAgentContext context) { }
    public String getName() { return "watcher"; }
    public void install(String[] args) { CALLS.add("install " + args[0]); }
    public void uninstall(String[] args) { CALLS.add("uninstall " + args[0]); }
    public boolean beforeStart() { CALLS.add("beforeStart"); return false; }
    public void afterStart() { CALLS.add("afterStart"); }
    public void beforeStop() { CALLS.add("beforeStop"); }
    public void afterStop() { CALLS.add("afterStop"); }
    public void upgrade() { CALLS.add("upgrade"); }
  }
}
