/*
 * Carries a string property map and a logger for node agent code; the constructor starts with an
 * empty map and the portal logger, and raises ConfigManager.instanceCount only when
 * NodeAgentException.instanceCountingEnabled is true.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.portal.impl.ConfigManager;

import java.util.HashMap;
import java.util.Map;

public class NodeAgentContext {
  private Map<String, String> properties;
  private Logger logger;

  public NodeAgentContext() {
    boolean countingEnabled = NodeAgentException.instanceCountingEnabled;
    properties = new HashMap<String, String>();
    logger = LoggerFactory.getPortalLogger();
    if (countingEnabled) {
      ConfigManager.instanceCount++;
    }
  }

  public Map<String, String> getProperties() {
    // Returns a new HashMap filled from the stored one, so callers can change the result without
    // touching this context's map.
    return new HashMap<String, String>(this.properties);
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  public void setLogger(com.esri.arcgis.discovery.logging.Logger logger) {
    this.logger = logger;
  }

  public com.esri.arcgis.discovery.logging.Logger getLogger() {
    return this.logger;
  }

}
