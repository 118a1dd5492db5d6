/*
 * Checked exception thrown by NodeAgentMXBean and NodeAgentPlugin operations; its public static
 * instanceCountingEnabled flag is read by the NodeAgentContext constructor to decide whether to
 * count instances.
 */
package com.esri.arcgis.portal;

public class NodeAgentException extends Exception {

  private static final long serialVersionUID = 1L;
  
  public static boolean instanceCountingEnabled = false;
  
  public NodeAgentException(String message) {
    super(message);
  }

  public NodeAgentException(Throwable cause) {
    super(cause);
  }

  public NodeAgentException(String message, Throwable cause) {
    super(message, cause);
  }

}
