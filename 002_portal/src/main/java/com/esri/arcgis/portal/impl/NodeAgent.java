package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentMXBean;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

/**
 * The node agent: loads the plugins and observers of its lists and carries each operation through them.
 * Its operations are also served over JMX.
 */
public class NodeAgent implements NodeAgentMXBean
{
  public static TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

  private final PluginManager pluginManager;
  private final ObserverManager observerManager;

  /**
   * Observers are created and loaded before plugins, so a bad observer list stops construction
   * before any plugin loads.
   */
  public NodeAgent() throws NodeAgentException
  {
    NodeAgentContext context = new NodeAgentContext();
    observerManager = new ObserverManager(context);
    pluginManager = new PluginManager(context);
    observerManager.load();
    pluginManager.load();
  }

  /**
   * Observers hear of install before the plugins run theirs. Only observers receive the arguments.
   */
  public void install(String[] properties) throws NodeAgentException
  {
    observerManager.install(properties);
    pluginManager.install();
  }

  public void start(String[] properties) throws NodeAgentException
  {
    // A false here ends the start with no plugin started and no afterStart sent.
    if (!observerManager.beforeStart())
      return;
    pluginManager.start();
    observerManager.afterStart();
  }

  /**
   * Stop runs the whole sequence even if start was vetoed or never ran.
   */
  public void stop(String[] properties) throws NodeAgentException
  {
    observerManager.beforeStop();
    pluginManager.stop();
    observerManager.afterStop();
  }

  public void uninstall(String[] properties) throws NodeAgentException
  {
    observerManager.uninstall(properties);
    pluginManager.uninstall();
  }

  /**
   * Upgrade reaches only the observers, since plugins have no upgrade step.
   */
  public void upgrade(String[] properties) throws NodeAgentException
  {
    observerManager.upgrade();
  }

  /** Kills the processes that the pid files of the runtime folder still name. */
  public void clean(String[] properties) throws NodeAgentException
  {
    try
    {
      ProcessUtil.killProcessesFromPidFiles();
    }
    catch (Exception e)
    {
      // Any failure is wrapped so that JMX callers always see a NodeAgentException.
      throw new NodeAgentException(e);
    }
  }

  /** Starts the node agent, serves it over JMX and keeps it running until the process is stopped. */
  public static void main(String[] args) throws Exception
  {
    NodeAgent agent = new NodeAgent();
    // Registration fails if another bean already holds this name in the same JVM.
    ManagementFactory.getPlatformMBeanServer().registerMBean(agent, new ObjectName("com.esri.arcgis.portal:type=NodeAgent"));
    // The hook stops the plugins when the JVM exits. A failing stop is only printed, so exit goes
    // on.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try
      {
        agent.stop(args);
      }
      catch (NodeAgentException e)
      {
        e.printStackTrace();
      }
    }));
    agent.start(args);
    // Joining its own thread never returns, which keeps main alive until the JVM exits.
    Thread.currentThread().join();
  }
}
