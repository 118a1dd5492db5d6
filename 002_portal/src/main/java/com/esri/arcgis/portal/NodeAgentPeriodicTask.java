package com.esri.arcgis.portal;

import java.util.TimerTask;

/** A plugin that the node agent runs as a periodic task, every {@link #getPeriodicInterval()} minutes. */
public abstract class NodeAgentPeriodicTask extends TimerTask implements NodeAgentPlugin {

}
