package com.esri.arcgis.portal.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.PortalHomeFixture;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class UninstallPluginTest extends PortalHomeFixture
{
  @Test
  void uninstallDeletesEveryRuntimeFileOnTheUpgradeBranchAndThePlainOne() throws Exception
  {
    // The upgrade pass runs first. Each pass rewrites the log file so that every uninstall has a
    // file to delete.
    for (boolean upgrade : new boolean[] { true, false })
    {
      write(RUNTIME + "tomcat/logs/catalina.out", "log");
      if (upgrade)
        write("framework/etc/upgrade", "");
      else
        Files.delete(path("framework/etc/upgrade"));
      UninstallPlugin plugin = new UninstallPlugin();
      plugin.load(Collections.<String, String>emptyMap(), new NodeAgentContext());

      plugin.uninstall();

      // SuffixFileFilter's suffix is hidden: endsWith("") takes every file under the runtime folder (both
      // branches search the runtime folder + "" + "/" + ""); the folders stay
      try (var files = Files.walk(path(RUNTIME)))
      {
        assertEquals(0, files.filter(Files::isRegularFile).count(), "upgrade " + upgrade);
      }
      assertTrue(Files.isDirectory(path(RUNTIME + "tomcat/logs")));
      // the listed paths come from the resource "", the plugin's package folder; every line startsWith("") and is skipped
      assertTrue(Files.exists(path("framework/etc/portal-config.properties")));
      // Uninstall leaves the upgrade marker alone, whichever branch it takes.
      assertEquals(upgrade, Files.exists(path("framework/etc/upgrade")));
    }
  }
}
