/*
 * Loads plugin classes from a configuration map, drives their lifecycle, and runs periodic plugins
 * on a shared timer. load() creates each listed class reflectively, checks that it is a
 * NodeAgentPlugin, calls its load with its properties and the context, and registers it by name.
 * start() replaces the Timer and then starts each plugin. Periodic plugins get a TimerTask, which
 * is recorded in tasks so that stop(name) can cancel it. stop() stops every plugin and then
 * cancels the Timer. uninstall() runs the uninstall plugin after all the others. The per-name
 * start and stop methods assume load() and, for start, start() have already run.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.plugins.UninstallPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginManager extends Manager
{

  private NodeAgentContext context;
  private Map<String,NodeAgentPlugin> plugins;
  /**
   * Scheduled tasks keyed by plugin name; stop(name) removes an entry here and cancels it.
   */
  private Map<String,TimerTask> tasks;
  /**
   * Created only by start(); start(String) schedules on it, so it must not be null or cancelled at
   * that point.
   */
  private Timer timer;
  private Logger logger;
  private static final String[] STRINGS;

  public PluginManager(NodeAgentContext ctx)
  {
    context = null;
    plugins = new HashMap<String,NodeAgentPlugin>();
    tasks = new HashMap<String,TimerTask>();
    timer = null;
    logger = Logger.getLogger(com.esri.arcgis.portal.impl.PluginManager.class.getName());
    context = ctx;
  }

  public void setContext(NodeAgentContext ctx)
  {
    context = ctx;
  }

  public void load()
    throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    try
    {
      // A null map means no plugins are configured, and load() returns with the registry
      // unchanged.
      Map pluginList = load(STRINGS[3]);
      if(pluginList == null) 
         return;
      Iterator iterator = pluginList.keySet().iterator();
      do
      {
        if(!iterator.hasNext()) 
          break;
        String className = (String)iterator.next();
        Map properties = (Map)pluginList.get(className);
        Object obj = null;
        try
        {
          obj = Class.forName(className).newInstance();
          if(!(obj instanceof NodeAgentPlugin)) 
            throw new Exception((new StringBuilder()).append(STRINGS[5]).append(className).append(STRINGS[8]).toString());
        }
        catch(Exception e)
        {
          // A missing property parses as false, so the error is rethrown; when the property is
          // true and flowFlag is zero, the class is logged and skipped.
          if(Boolean.parseBoolean((String)properties.get(STRINGS[4])))
          {
            logger.log(Level.WARNING, e.getLocalizedMessage());
            if(flowFlag == 0) 
              continue;
          }
          throw e;
        }
        NodeAgentPlugin plugin = (NodeAgentPlugin)obj;
        // The plugin is registered only if its own load succeeds; a later plugin with the same
        // name replaces it in the map.
        plugin.load(properties, context);
        plugins.put(plugin.getName(), plugin);
        logger.finest((new StringBuilder()).append(STRINGS[7]).append(plugin.getName()).append(STRINGS[6]).toString());
        System.out.println((new StringBuilder()).append(STRINGS[7]).append(plugin.getName()).append(STRINGS[6]).toString());
        if(flowFlag != 0) 
          break;
      } while(true);
    }
    catch(Exception e)
    {
      // Reflection, cast and plugin load errors all reach the caller as NodeAgentException.
      throw new NodeAgentException(e);
    }  
}

  public void start()
    throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    // Cancelling the old Timer also discards every task still scheduled on it, so repeated start()
    // calls do not leave duplicate runs.
    if(timer != null)
      timer.cancel();
    // The second argument makes it a daemon thread, so a pending schedule does not keep the JVM
    // alive.
    timer = new Timer(STRINGS[0], true);
    Iterator iterator = plugins.keySet().iterator();
    do
    {
      if(!iterator.hasNext()) 
        break;
      String pluginName = (String)iterator.next();
      // With a nonzero Manager.flowFlag only the first plugin in map order is started.
      start(pluginName);
      if(flowFlag != 0) 
        break;
    } while(true);
  }

  public void start(String pluginName)
    throws NodeAgentException
  {
    // The name must be a key registered by load(); the lookup result is used directly.
    NodeAgentPlugin plugin = plugins.get(pluginName);
    plugin.start();
    // Non-periodic plugins only need start().
    if(!plugin.isPeriodicTask()) 
      return;
    if(plugin instanceof NodeAgentPeriodicTask)
    {
      final NodeAgentPeriodicTask periodicTask = (NodeAgentPeriodicTask)plugin;
      // a timer task is scheduled once: each start schedules a new one that runs the plugin
      TimerTask task = new TimerTask() { public void run() { periodicTask.run(); } };
      tasks.put(pluginName, task);
      // The first run is due immediately, then repeats every interval minutes in milliseconds: an
      // interval of 5 gives 5 × 60 × 1000 = 300000 ms. The long literals keep the product from
      // overflowing int, and a zero or negative period makes scheduleAtFixedRate throw
      // IllegalArgumentException.
      timer.scheduleAtFixedRate(task, new Date(), plugin.getPeriodicInterval() * 60L * 1000L);
      return;
    } else
    {
      // Reached only after plugin.start() has already run, when a plugin reports itself as
      // periodic but cannot be run as a task.
      throw new RuntimeException((new StringBuilder()).append(STRINGS[10]).append(plugin.getName()).append(STRINGS[9]).toString());
    }
  }

  public void stop()
    throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    Iterator iterator = plugins.keySet().iterator();
    do
    {
      if(!iterator.hasNext()) 
        break;
      String pluginName = (String)iterator.next();
      stop(pluginName);
      if(flowFlag != 0) 
        break;
    } while(true);
    // A cancelled Timer cannot schedule again, so start() must run before any further
    // start(String).
    if(timer != null)
      timer.cancel();
  }

  public void stop(String pluginName)
    throws NodeAgentException
  {
    NodeAgentPlugin plugin = plugins.get(pluginName);
    // The plugin is stopped before its task is cancelled, so a run already in progress may still
    // finish.
    plugin.stop();
    if(plugin.isPeriodicTask() && (plugin instanceof NodeAgentPeriodicTask))
    {
      // Removing the entry means a second stop(name) finds nothing to cancel.
      TimerTask periodicTask = tasks.remove(pluginName);
      if(periodicTask != null)
        periodicTask.cancel();
    }
  }

  public void install()
    throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    Iterator iterator = plugins.values().iterator();
    do
    {
      if(!iterator.hasNext()) 
        break;
      NodeAgentPlugin plugin = (NodeAgentPlugin)iterator.next();
      plugin.install();
      if(flowFlag != 0) 
        break;
    } while(true);
  }

  public void uninstall()
    throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    // If several UninstallPlugin instances exist, only the last one met in iteration order is kept
    // here.
    NodeAgentPlugin uninstallPlugin = null;
    Iterator iterator = plugins.values().iterator();
    do
    {
      if(!iterator.hasNext()) 
        break;
      NodeAgentPlugin plugin = (NodeAgentPlugin)iterator.next();
      if(plugin instanceof UninstallPlugin)
      {
        // the uninstall plugin runs last, after all others
        logger.log(Level.INFO, STRINGS[1]);
        uninstallPlugin = plugin;
        // With flowFlag zero it is skipped here and handled after the loop; otherwise it is
        // uninstalled here and the loop ends.
        if(flowFlag == 0)
          continue;
      }
      logger.log(Level.INFO, (new StringBuilder()).append(STRINGS[2]).append(plugin.getName()).toString());
      plugin.uninstall();
      if(flowFlag != 0) 
        break;
    } while(true);
    // Runs after every other plugin's uninstall, so their cleanup still has the uninstall plugin's
    // state available.
    if(uninstallPlugin != null)
      uninstallPlugin.uninstall();
  }

  // Builds the string table by XOR-decoding each entry with a five-value key
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] data = encoded[n].toCharArray();
      int k = 0;
      while (k < data.length)
      {
        int key;
        // The key repeats every five characters, chosen by position in the string.
        switch (k % 5)
        {
        case 0:
          key = 122;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 58;
          break;
        case 3:
          key = 17;
          break;
        default:
          key = 49;
          break;
        }
        data[k] = (char)(data[k] ^ key);
        ++k;
      }
      decoded[n] = new String(data).intern();
    }
    STRINGS = decoded;
  }
}
