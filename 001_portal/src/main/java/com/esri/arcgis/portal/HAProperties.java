/*
 * Reads and writes single entries of a properties file whose path is held in one static field
 * shared by the whole class. setHaconfig must be called before getProperty or setProperty, because
 * both reopen that path on every call and nothing is cached between calls. Read failures and
 * missing keys surface as PortalException, with message text built from the STRINGS fragments
 * placed around the path or key.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class HAProperties
{
    // names of important files for ha configuration
    public static final String HACONFIG_FILENAME = "haconfig.properties";

    public static final String PORTLHA_DIRNAME = "portal-ha";
    public static final String NODES_PROPERTIES_FILE = "nodes.properties";

    // names of values in haconf
    public static final String CONTENT_DIRECTORY = "content.dir";
    public static final String WEBADAPTOR_URL = "loadBalancer.url";
    public static final String WEBADAPTOR_MACHINE_NAME = "loadBalancer.machine.name";
    public static final String WEBADAPTOR_MACHINE_IP = "loadBalancer.machine.ip";
    public static final String TOKEN_CONFIG = "tokenConfig";
    public static final String WEBADAPTORS_CONFIG = "webAdaptorsConfig";

    public static final String INDEXSERVER_RMI_PASSWORD = "indexserver.rmi.password";
    public static final String INDEXSERVER_RMI_PASSWORD_ENCRYPTED = "indexserver.rmi.password.encrypted";
    public static final String STANDBY_NODES = "standby.nodes";
    public static final String MASTER_NODE = "master.node";
    public static final String REPLICATION_USER = "replication.user";
    public static final String REPLICATION_PASSWORD = "replication.password";
    public static final String REPLICATION_PASSWORD_ENCRYPTED = "replication.password.encrypted";
    public static final String DB_ADMIN_USER = "db.admin.user";
    public static final String DB_ADMIN_PASSWORD = "db.admin.password";
    public static final String PRIVATE_PORTAL_URL = "privatePortalURL";

    /**
     * Shared by every caller in the JVM; a null path makes the FileInputStream constructor throw,
     * and getProperty and setProperty rethrow that as PortalException.
     */
    private static String haconfigPath;

    /**
     * Message fragments for the exceptions thrown below, decoded once when the class is
     * initialized.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode("")
    };

    // reverses the xor encoding applied to the string constants
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters; interning lets equal results share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 27; break;
                case 1: key = 27; break;
                case 2: key = 123; break;
                case 3: key = 77; break;
                default: key = 48; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static String getHaconfig() {
        return HAProperties.haconfigPath;
    }

    public static void setHaconfig(String haconfig) {
        HAProperties.haconfigPath = haconfig;
    }

    public static String getProperty(String propKey) throws Exception
    {
        // The file is loaded fresh on each call, so changes made by setProperty or by other
        // processes show up on the next read.
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(HAProperties.haconfigPath)) {

            prop.load(in);
        } catch (Exception exp) {
            // Any failure opening or parsing the file, including a null path, is wrapped with the
            // original exception kept as the cause.
            throw new PortalException(STRINGS[0] + haconfigPath + STRINGS[1], exp);
        }
        // containsKey separates a missing key, which throws, from a key that is present with an
        // empty value, which is returned as is.
        if (prop.containsKey(propKey)) {
            return prop.getProperty(propKey);
        } else {
            throw new PortalException(STRINGS[3] + propKey + STRINGS[2]);
        }
    }

    public static void setProperty(String key, String value) throws RuntimeException
    {
        Properties prop = new Properties();
        // Reading the file first makes an unreadable path fail with the same PortalException as
        // getProperty before any write is attempted.
        try (FileInputStream in = new FileInputStream(HAProperties.haconfigPath)) {

            prop.load(in);
        } catch (Exception exp) {
            throw new PortalException(STRINGS[0] + HAProperties.haconfigPath
                    + STRINGS[1], exp);
        }
        PropertiesConfiguration config = null;
        try {
            // PropertiesConfiguration loads the file itself and replaces any existing value for
            // the key; save then writes the whole file back to the same path.
            config = new PropertiesConfiguration(HAProperties.haconfigPath);
            config.setProperty(key, value);
            config.save();
        } catch (ConfigurationException e) {
            // Only the localized message is kept; the ConfigurationException is not attached as
            // the cause.
            throw new PortalException(e.getLocalizedMessage());
        }
    }
}
