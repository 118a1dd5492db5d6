/*
 * Management interface with six node agent operations, install, start, stop, uninstall, upgrade
 * and clean; each takes a string array of properties and reports failure as NodeAgentException.
 */
package com.esri.arcgis.portal;

public interface NodeAgentMXBean {

  public abstract void install(String[] properties) throws NodeAgentException;

  public abstract void start(String[] properties) throws NodeAgentException;

  public abstract void stop(String[] properties) throws NodeAgentException;

  public abstract void uninstall(String[] properties) throws NodeAgentException;

  public abstract void upgrade(String[] properties) throws NodeAgentException;

  public abstract void clean(String[] properties) throws NodeAgentException;

}
