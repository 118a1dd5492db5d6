package com.esri.arcgis.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PortalHA as its main method and its public methods join the rest. Its option names are hidden strings,
 * so no mode can be chosen on the command line; the modes are reached through a PortalHA instance.
 */
class PortalHATest
{
    @TempDir
    Path home;

    @BeforeEach
    void portalHome() throws Exception
    {
        // PathFinder needs portal.home, and the configuration folder must exist for the
        // constructor to reach its file checks.
        Files.createDirectories(home.resolve("framework/etc"));
        // The property is JVM-wide and is set again before each test.
        System.setProperty("portal.home", home.toString());
    }

    /** Runs PortalHA.main in its own JVM, since it ends with System.exit; returns exit code and output. */
    private Object[] runMain(String... args) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Five fixed entries come first, then the arguments.
        String[] command = new String[5 + args.length];
        command[0] = java;
        // The child JVM does not share system properties, so portal.home is passed with -D.
        command[1] = "-Dportal.home=" + home;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = PortalHA.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        // Closing stdin lets any prompt see end of input instead of waiting.
        process.getOutputStream().close();
        // All output is read before waitFor so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { process.waitFor(), output };
    }

    @Test
    void usageWithoutArguments() throws Exception
    {
        Object[] result = runMain();
        // Printing the usage is not an error: exit code 0.
        assertEquals(0, result[0]);
        String output = (String) result[1];
        // the usage lines are hidden strings: they print empty
        assertTrue(output.isBlank() && output.lines().count() > 20, output);
    }

    @Test
    void refusesWhatItDoesNotTake() throws Exception
    {
        Object[] bareWord = runMain("create");
        // A bare word is not an option. It is reported as invalid, yet the exit code stays 0.
        assertEquals(0, bareWord[0]);
        assertTrue(((String) bareWord[1]).contains(Messages.INVALID_PARAMETER.getMessage()), (String) bareWord[1]);

        Object[] unknownOption = runMain("-x");
        // An unknown option ends with exit code 255, and the output names the option.
        assertEquals(255, unknownOption[0]);
        assertTrue(((String) unknownOption[1]).contains("Unrecognized option: -x"), (String) unknownOption[1]);
    }

    @Test
    void haJobsNeedAnInitializedSite()
    {
        // Without the configuration store file the site counts as not initialized.
        assertThrows(SiteNotInitializedException.class, PortalHA::new);
    }

    /**
     * Create, join, status and delete all run on a PortalHA instance. Its constructor reads the portal
     * configuration file, whose name is a hidden string: the path is the configuration folder itself.
     */
    @Test
    void haJobsStopAtTheHiddenConfigurationFileName() throws Exception
    {
        // An empty file is enough to pass the initialization check, so the constructor goes on to
        // load its configuration.
        Files.writeString(home.resolve("framework/etc/config-store-connection.properties"), "");
        ConfigurationException stop = assertThrows(ConfigurationException.class, PortalHA::new);
        assertEquals("Cannot load a configuration from a directory", stop.getMessage());
    }
}
