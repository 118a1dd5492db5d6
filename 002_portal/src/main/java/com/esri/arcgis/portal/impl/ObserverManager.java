/*
 * Loads observer classes listed in a configuration map and then forwards each lifecycle event to
 * them. load() gets the map from the inherited load(key), which maps class names to property maps.
 * It creates each class reflectively, requires it to be a NodeAgentObserver, passes it its
 * properties and the current context, and registers it by its own name. The install, uninstall,
 * start and stop methods then visit the registered observers in HashMap order. The context must be
 * set before load(), because each observer receives it at that point.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObserverManager extends Manager
{
  private NodeAgentContext context = null;
  /**
   * Observers keyed by getName(); a later observer reporting the same name replaces the earlier
   * one.
   */
  private Map<String,NodeAgentObserver> observers = new HashMap<String,NodeAgentObserver>();
  private Logger logger = Logger.getLogger(ObserverManager.class.getName());
  private static final String[] STRINGS;

  public ObserverManager(NodeAgentContext ctx) { this.context = ctx; }

  public void setContext(NodeAgentContext ctx)
  {
    this.context = ctx;
  }

  public void load() throws NodeAgentException
  {
    // When Manager.flowFlag is nonzero, every loop in this class stops after its first entry.
    int flowFlag = Manager.flowFlag;
    try {
      // A null map means nothing is configured, so load() returns without registering anything.
      Map observerList = load(STRINGS[3]);
      if (observerList == null)
        return;
      for (String className : (Set<String>) observerList.keySet())
      {
        Map properties = (Map) observerList.get(className);
        Object obj = null;
        try
        {
          // Class.newInstance needs an accessible no-argument constructor; a failure here or a
          // type mismatch lands in the catch below.
          obj = Class.forName(className).newInstance();
          if (!(obj instanceof NodeAgentObserver)) {
            throw new Exception(STRINGS[2] + className + STRINGS[1]);
          }
        } catch (Exception e) {
          // A missing property parses as false, so the failure is rethrown unless the entry is
          // flagged as optional. Example: entries A (broken, flagged true) and B: A is logged and
          // skipped, and B still loads.
          if (Boolean.parseBoolean((String)properties.get(STRINGS[5]))) {
            logger.log(Level.WARNING, e
              .getLocalizedMessage());
            if (flowFlag == 0)
              continue;
          }

          // Also reached when flowFlag is nonzero, so with a nonzero flag an optional failure
          // still aborts the load.
          throw e;
        }
        NodeAgentObserver observer = (NodeAgentObserver)obj;
        // The observer's own load runs before registration; if it throws, the observer is not
        // added.
        observer.load(properties, this.context);
        observers.put(observer.getName(), observer);
        logger.finest(STRINGS[4] + observer.getName() + STRINGS[0]);
        System.out.println(STRINGS[4] + observer.getName() + STRINGS[0]);
        if (flowFlag != 0) break; 
      }
    }
    catch (Exception e)
    {
      // Every failure, including a rethrown reflection error, reaches the caller wrapped as
      // NodeAgentException.
      throw new NodeAgentException(e);
    }
  }

  public void install(String[] args) throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.install(args);
      if (flowFlag != 0) break;
    }
  }

  public void uninstall(String[] args) throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.uninstall(args);
      if (flowFlag != 0) break;
    }
  }

  public boolean beforeStart() throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      // The first observer that refuses stops the loop, so later observers are not asked and start
      // should not proceed.
      if (!observer.beforeStart()) {
        return false;
      }
      if (flowFlag != 0) break;
    }
    return true;
  }

  public void afterStart() throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.afterStart();
      if (flowFlag != 0) break;
    }
  }

  public void beforeStop() throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.beforeStop();
      if (flowFlag != 0) break;
    }
  }

  public void afterStop() throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.afterStop();
      if (flowFlag != 0) break;
    }
  }

  public void upgrade() throws NodeAgentException
  {
    int flowFlag = Manager.flowFlag;
    for (NodeAgentObserver observer : observers.values())
    {
      observer.upgrade();
      if (flowFlag != 0) break;
    }
  }

  // Builds the string table by XOR-decoding each entry with a five-value key
  static
  {
    String[] encoded = { "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    // Each character is XORed with the key picked by its position mod 5, so index 7 uses the case
    // 2 key.
    for (int n = 0; n < encoded.length; n++)
    {
      char[] data = encoded[n].toCharArray();
      int k = 0;
      while (k < data.length)
      {
        int key;
        switch (k % 5)
        {
        case 0:
          key = 36;
          break;
        case 1:
          key = 57;
          break;
        case 2:
          key = 74;
          break;
        case 3:
          key = 37;
          break;
        default:
          key = 46;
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
