package com.esri.arcgis.portal;

import java.util.Map;

/**
 * An observer of the node agent, named in the node agent's list with its properties: it is told of
 * install, start, stop, uninstall and upgrade, and may veto a start.
 */
public interface NodeAgentObserver {

  /**
   * Receives the properties of this observer's entry in the list together with the node agent's
   * shared context.
   */
  public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

  public String getName();

  /**
   * The node agent passes on the arguments of its own install call unchanged, and does the same
   * for uninstall.
   */
  public void install(String[] args) throws NodeAgentException;

  public void uninstall(String[] args) throws NodeAgentException;

  /** @return false to keep the plugins from starting. */
  public boolean beforeStart() throws NodeAgentException;

  public void afterStart() throws NodeAgentException;

  public void beforeStop() throws NodeAgentException;

  public void afterStop() throws NodeAgentException;

  public void upgrade() throws NodeAgentException;

}
