package com.esri.arcgis.portal;

import java.util.Map;

public interface NodeAgentPlugin {
  
  /***
   * This method can be used to setup the node agent plugin.
   * @param properties
   * @throws NodeAgentException
   */
  public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;
  
  /***
   * This method is used to install the instance of the plugin on this machine.
   * @throws NodeAgentException
   */
  public void install() throws NodeAgentException;
  
  /***
   * This method is used to start the plugin instance.
   * @throws NodeAgentException
   */
  public void start() throws NodeAgentException;
  
  /***
   * This method is used to stop the plugin instance.
   * @throws NodeAgentException
   */
  public void stop() throws NodeAgentException;
  
  /***
   * This method is used to uninstall the plugin instance from this machine.
   * @throws NodeAgentException
   */
  public void uninstall() throws NodeAgentException;
  
  /***
   * This method is used to indicate whether the plugin is executed as a periodic task
   * @return true if the plugin is executed as a periodic task.
   */
  public boolean isPeriodicTask();
  
  /***
   * This method is used to get the interval of the periodic task.
   * @return The interval.
   */
  public long getPeriodicInterval();
  
  /***
   * This method is used to get the name of this node agent plugin.
   */
  public String getName();
  

}
