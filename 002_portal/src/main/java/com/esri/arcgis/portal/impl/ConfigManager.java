/*
 * Reads and writes portal settings kept in portal-config.properties inside the directory
 * PathFinder.getConfigDir returns. Every read goes through readProperty, which builds a new
 * EnhancedProperties on the file path, and every write goes through writeProperty, which sets one
 * key and saves. Most directory getters and the web server and JMX port getters keep their first
 * result in instance fields, and those directory getters fall back to the required root data
 * directory plus a subfolder when their own key is missing. The shared key and IDP passwords are
 * stored through KeyUtil alongside a separate flag property.
 */
package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/**
 * Class to find and read the portal configuration
 */
public class ConfigManager {
  /**
   * File name joined to the config directory in the constructor; getConfigFile returns only this
   * name.
   */
  public static final String CONFIG_FILE = "portal-config.properties";
  public static final int DEFAULT_JMX_PORT = 7099;
  public static final int DEFAULT_WEB_SERVER_HTTP_PORT = 7080;
  public static final int DEFAULT_WEB_SERVER_HTTPS_PORT = 7443;
  public static final int DEFAULT_INDEX_SERVER_PORT = 7199;
  public static final String DEFAULT_INDEX_SERVER_HOST = "localhost";
  public static final String DEFAULT_DB_DIR = "";
  public static final String DEFAULT_CONTENT_DIR = "content";
  public static final String DEFAULT_TEMP_DIR = "temp";
  public static final String DEFAULT_INDEX_DIR = "index";
  public static final String DEFAULT_LOGS_DIR = "logs";
  public static final int DEFAULT_DB_PORT = 7654;
  public static final String DEFAULT_DB_HOST="localhost";
  public static final int DEFAULT_NODEAGENT_JMX_PORT = 7099;
  /**
   * These property names, and encryptedKeyMarker, the prefix getSharedKey checks, get their values
   * once in the static block through decode; they are the keys readProperty and writeProperty look
   * up.
   */
  private static final String encryptedKeyMarker;
  private static final String rootDirKey;
  private static final String dbDirKey;
  private static final String contentDirKey;
  private static final String tempDirKey;
  private static final String indexDirKey;
  private static final String logDirKey;
  private static final String sharedKeyProperty;
  private static final String sharedKeyEncryptedProperty;
  private static final String jmxPortProperty;
  private static final String webServerHttpPortProperty;
  private static final String webServerHttpsPortProperty;
  private static final String indexServerPortProperty;
  private static final String indexServerHostProperty;
  private static final String dbHostProperty;
  private static final String dbPortProperty;
  private static final String webAdaptorUrlProperty;
  private static final String webAdaptorHttpPortProperty;
  private static final String webAdaptorHttpsPortProperty;
  private static final String webAdaptorServerNameProperty;
  public static final String IDP_TYPE = "";
  public static final String IDP_TYPE_LDAP = "LDAP";
  public static final String IDP_TYPE_AD = "WINDOWS";
  public static final String IDP_LDAP_USER = "idp.ldap.user";
  public static final String IDP_LDAP_USER_PASSWORD = "idp.ldap.userpassword";
  public static final String IDP_LDAP_URL_FOR_USERS = "idp.ldap.url";
  public static final String IDP_LDAP_USER_NAME_ATTRIBUTE = "idp.ldap.usernameattribute";
  public static final String IDP_LDAP_USER_FULLNAME_ATTRIBUTE = "idp.ldap.user.fullnameattribute";
  public static final String IDP_LDAP_USER_EMAIL_ATTRIBUTE = "idp.ldap.user.emailattribute";
  public static final String IDP_AD_USER = "";
  public static final String IDP_AD_USER_PASSWORD = "idp.ad.userpassword";
  public static final String IDP_USER_PASSWORD_ENCRYPTED = "idp.userpassword.encrypted";
  public static final String IDP_AD_USER_FULLNAME_ATTRIBUTE = "idp.ad.user.fullnameattribute";
  public static final String IDP_AD_USER_EMAIL_ATTRIBUTE = "idp.ad.user.emailattribute";
  public static final String CONFIG_AUTO_ACCOUNT_CREATION = "config.portal.autoaccountcreation";
  /**
   * Set from PathFinder in the constructor; every read and write uses this path.
   */
  private String configFilePath = null;
  /**
   * Cache for getSharedKey; null or empty means the file is read again.
   */
  private String sharedKey = null;
  /**
   * Port caches where -1 means not yet read; a default returned for a missing key is not stored,
   * so the file is read again on the next call.
   */
  private int webServerHttpPort = -1;
  private int webServerHttpsPort = -1;
  private int jmxPort = -1;
  /**
   * Directory caches, null until first resolved; the fallback paths of the directory getters also
   * store rootDataDir here.
   */
  private String rootDataDir = null;
  private String dbDir = null;
  private String contentDir = null;
  private String tempDir = null;
  private String logDir = null;
  private String indexDir = null;
  /**
   * Raised by the NodeAgentContext constructor when NodeAgentException.instanceCountingEnabled is
   * set; nothing here resets it.
   */
  public static int instanceCount;
  /**
   * Four decoded strings: entry 0 is written as the encrypted flag value and matched
   * case-insensitively against it, entries 1 and 2 wrap the key name in the missing-key error, and
   * entry 3 is the flag value that encryptSharedKeyIfNotEncrypted treats as not encrypted.
   */
  private static final String[] messages;

  static {
    // Runs once when the class is loaded, before any constructor or static getter, so every key is
    // ready by the time readProperty uses it.
    dbHostProperty = decode("");
    dbDirKey = decode("");
    webServerHttpsPortProperty = decode("");
    jmxPortProperty = decode("");
    rootDirKey = decode("");
    encryptedKeyMarker = decode("");
    sharedKeyProperty = decode("");
    sharedKeyEncryptedProperty = decode("");
    webAdaptorHttpPortProperty = decode("");
    webAdaptorServerNameProperty = decode("");
    logDirKey = decode("");
    dbPortProperty = decode("");
    indexDirKey = decode("");
    webAdaptorHttpsPortProperty = decode("");
    webAdaptorUrlProperty = decode("");
    indexServerHostProperty = decode("");
    indexServerPortProperty = decode("");
    contentDirKey = decode("");
    tempDirKey = decode("");
    webServerHttpPortProperty = decode("");
    String[] strArray = new String[4];
    strArray[0] = decode("");
    strArray[1] = decode("");
    strArray[2] = decode("");
    strArray[3] = decode("");
    messages = strArray;
  }

  // XOR-decodes a string with a five-character rotating key
  private static String decode(String encoded) {
    char[] cArray = encoded.toCharArray();
    for (int n = 0; n < cArray.length; n++) {
      // Position n is XORed with the key value picked by n % 5, so positions 0, 5 and 10 share one
      // value; XOR is its own inverse, so the same loop both encodes and decodes.
      cArray[n] = (char)(cArray[n] ^ (n % 5 != 0 ? (n % 5 != 1 ? (n % 5 != 2 ? (n % 5 != 3 ? 10 : 105) : 46) : 34) : 107));
    }
    return new String(cArray).intern();
  }

  /**
   * The path is fixed at construction; later changes to what PathFinder reports do not affect this
   * instance.
   */
  public ConfigManager() {
    this.configFilePath = PathFinder.getConfigDir() + File.separator
        + CONFIG_FILE;
  }

  public String getIndexServerHost() {
    // Index server and database settings are read from the file on every call and never cached; a
    // missing key yields the default.
    String value = this.readProperty(indexServerHostProperty, false);
    return value == null ? DEFAULT_INDEX_SERVER_HOST : value;
  }

  public int getIndexServerPort() {
    String value = this.readProperty(indexServerPortProperty, false);
    // Integer.parseInt throws NumberFormatException for a present but non-numeric value such as
    // "abc", and it reaches the caller unwrapped since this method has no catch.
    return value == null ? DEFAULT_INDEX_SERVER_PORT : Integer.parseInt(value);
  }

  public String getDBHost() {
    String value = this.readProperty(dbHostProperty, false);
    return value == null ? DEFAULT_DB_HOST : value;
  }

  public int getDBPort() {
    String value = this.readProperty(dbPortProperty, false);
    return value == null ? DEFAULT_DB_PORT : Integer.parseInt(value);
  }

  /**
   * Returns rootDataDir only if one of the directory getters already resolved it through its
   * fallback; otherwise the root key is read as required, so a missing key throws.
   */
  public String getRootDataDir() {
    try {
      if (this.rootDataDir != null) {
        return this.rootDataDir;
      }
      return this.readProperty(rootDirKey, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getDBDir() {
    try {
      if (this.dbDir != null) {
        return this.dbDir;
      }
      // A directory key in the file overrides the root-based path; when it is absent, the root key
      // becomes required.
      this.dbDir = this.readProperty(dbDirKey, false);
      if (this.dbDir == null) {
        // Also fills the rootDataDir cache, so a later getRootDataDir returns it without reading
        // the file.
        this.rootDataDir = this.readProperty(rootDirKey, true);
        this.dbDir = this.rootDataDir + File.separator + "";
      }
      return this.dbDir;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getContentDir() {
    try {
      if (this.contentDir != null) {
        return this.contentDir;
      }
      this.contentDir = this.readProperty(contentDirKey, false);
      if (this.contentDir == null) {
        this.rootDataDir = this.readProperty(rootDirKey, true);
        // Example: with the root key set to /data on a system where File.separator is "/", this
        // yields /data/content.
        this.contentDir = this.rootDataDir + File.separator + DEFAULT_CONTENT_DIR;
      }
      return this.contentDir;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIndexDir() {
    try {
      if (this.indexDir != null) {
        return this.indexDir;
      }
      this.indexDir = this.readProperty(indexDirKey, false);
      if (this.indexDir == null) {
        this.rootDataDir = this.readProperty(rootDirKey, true);
        this.indexDir = this.rootDataDir + File.separator + DEFAULT_INDEX_DIR;
      }
      return this.indexDir;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getTempDir() {
    try {
      if (this.tempDir != null) {
        return this.tempDir;
      }
      this.tempDir = this.readProperty(tempDirKey, false);
      if (this.tempDir == null) {
        this.rootDataDir = this.readProperty(rootDirKey, true);
        this.tempDir = this.rootDataDir + File.separator + DEFAULT_TEMP_DIR;
      }
      return this.tempDir;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getLogDir() {
    try {
      if (this.logDir != null) {
        return this.logDir;
      }
      this.logDir = this.readProperty(ConfigManager.logDirKey, false);
      if (this.logDir == null) {
        this.rootDataDir = this.readProperty(rootDirKey, true);
        this.logDir = this.rootDataDir + File.separator + DEFAULT_LOGS_DIR;
      }
      return this.logDir;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String getConfigFile() {
    return CONFIG_FILE;
  }

  public String getWebAdaptorUrl() {
    // Not cached, and gives null when the key is absent.
    return this.readProperty(webAdaptorUrlProperty, false);
  }

  public int getWebAdaptorHttpPort() {
    String value = this.readProperty(webAdaptorHttpPortProperty, false);
    // Both a missing and an empty value give -1, the same sentinel the port caches use; a
    // non-numeric value throws NumberFormatException.
    if (value == null || value.equals("")) {
      return -1;
    }
    return Integer.parseInt(value);
  }

  public int getWebAdaptorHttpsPort() {
    String value = this.readProperty(
        webAdaptorHttpsPortProperty, false);
    if (value == null || value.equals("")) {
      return -1;
    }
    return Integer.parseInt(value);
  }

  public String getWebAdaptorServerName() {
    return this.readProperty(webAdaptorServerNameProperty, false);
  }

  public String getAutoAccountCreationProperty() {
    // Reads the public CONFIG_AUTO_ACCOUNT_CREATION key directly, giving null when it is absent.
    return this.readProperty(
        CONFIG_AUTO_ACCOUNT_CREATION, false);
  }

  /**
   * Resolution order: a cached non-empty key wins; otherwise the stored value is read, decrypted
   * at once if it starts with encryptedKeyMarker, and then decrypted when the flag property equals
   * messages[0] ignoring case. A missing value returns null and nothing is cached.
   */
  public String getSharedKey() {
    try {
      if (this.sharedKey != null && !this.sharedKey.isEmpty()) {
        return this.sharedKey;
      }
      String value = this.readProperty(sharedKeyProperty, false);
      if (value == null) {
        return null;
      }
      this.sharedKey = value;
      String encryptedFlag = this.readProperty(
          sharedKeyEncryptedProperty, false);
      if (this.sharedKey.startsWith(encryptedKeyMarker)) {
        this.sharedKey = KeyUtil.decryptKey(this.sharedKey);
        // When Manager.mode is 0, the once-decrypted value is returned here and the flag is not
        // consulted.
        if (Manager.mode == 0) return this.sharedKey;
      }
      // A missing flag, or any value other than messages[0], leaves the value as it stands; for
      // example an unmarked key with no flag is returned as stored.
      if (encryptedFlag == null) return this.sharedKey;
      if (!encryptedFlag.equalsIgnoreCase(messages[0])) return this.sharedKey;
      this.sharedKey = KeyUtil.decryptKey(this.sharedKey);
      return this.sharedKey;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Encrypts with KeyUtil.encryptKey(key, false), then writes the key and a flag of messages[0] in
   * two separate saves; that flag makes getSharedKey decrypt the value on read.
   */
  public void putSharedKey(String key) {
    try {
      key = KeyUtil.encryptKey(key, false);
      this.writeProperty(sharedKeyProperty, key);
      this.writeProperty(
          sharedKeyEncryptedProperty, messages[0]);
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void putEncryptedSharedKey(String encryptedKey) {
    try {
      // The caller must pass text already in KeyUtil's encrypted form, since the flag written next
      // makes getSharedKey decrypt it.
      this.writeProperty(sharedKeyProperty, encryptedKey);
      this.writeProperty(
          sharedKeyEncryptedProperty, messages[0]);
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The IDP getters return an empty string rather than null for a missing key, so callers can
   * compare the result without a null check.
   */
  public String getIdpType() {
    try {
      String value = this.readProperty(
          IDP_TYPE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpLdapUserName() {
    try {
      String value = this.readProperty(
          IDP_LDAP_USER, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpLdapPassword() {
    try {
      String value = this.readProperty(
          IDP_LDAP_USER_PASSWORD, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpPasswordIsEncrypted() {
    try {
      String value = this.readProperty(
          IDP_USER_PASSWORD_ENCRYPTED, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * passwordKey picks the property, such as IDP_LDAP_USER_PASSWORD or IDP_AD_USER_PASSWORD; the
   * single IDP_USER_PASSWORD_ENCRYPTED flag is set to messages[0] in both cases, so one flag
   * covers whichever password was written.
   */
  public void putIdpPassword(String passwordKey, String password, boolean encrypted) {
    try {
      // With encrypted true the password is stored as given, so it must already be in KeyUtil's
      // encrypted form.
      if (!encrypted) {
        password = KeyUtil.encryptKey(password, false);
      }
      this.writeProperty(passwordKey, password);
      this.writeProperty(
          IDP_USER_PASSWORD_ENCRYPTED, messages[0]);
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same encryption as putSharedKey, but the result is only returned and nothing is written.
   */
  public String getEncrypted(String value) {
    try {
      return KeyUtil.encryptKey(value, false);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdentityStoreLdapUrl() {
    try {
      String value = this.readProperty(
          IDP_LDAP_URL_FOR_USERS, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdentityStoreLdapUserAttribute() {
    try {
      String value = this.readProperty(
          IDP_LDAP_USER_NAME_ATTRIBUTE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdentityStoreLdapFullNameAttribute() {
    try {
      String value = this.readProperty(
          IDP_LDAP_USER_FULLNAME_ATTRIBUTE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdentityStoreLdapEmailAttribute() {
    try {
      String value = this.readProperty(
          IDP_LDAP_USER_EMAIL_ATTRIBUTE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpAdUserName() {
    try {
      String value = this.readProperty(
          "", false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpAdPassword() {
    try {
      String value = this.readProperty(
          IDP_AD_USER_PASSWORD, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpADFullNameAttribute() {
    try {
      String value = this.readProperty(
          IDP_AD_USER_FULLNAME_ATTRIBUTE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getIdpADEmailAttribute() {
    try {
      String value = this.readProperty(
          IDP_AD_USER_EMAIL_ATTRIBUTE, false);
      if (value != null) {
        return value;
      }
      return "";
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Rewrites the shared key encrypted when the flag is missing or equals messages[3] ignoring
   * case; any other flag leaves the file unchanged. The raw key is read as required, so a missing
   * key with no flag throws.
   */
  public void encryptSharedKeyIfNotEncrypted() {
    try {
      String encryptedFlag = this.readProperty(
          sharedKeyEncryptedProperty, false);
      if (encryptedFlag == null || encryptedFlag.equalsIgnoreCase(messages[3])) {
        this.putSharedKey(this.readProperty(sharedKeyProperty, true));
      }
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int getWebServerHttpPort() {
    try {
      // A parsed port is cached, including 0, since only negative values count as unset.
      if (this.webServerHttpPort > -1) {
        return this.webServerHttpPort;
      }
      String value = this.readProperty(
          webServerHttpPortProperty, false);
      // An empty value counts as missing and gives the default, as in getWebServerHttpsPort; that
      // default is not cached.
      if (value == null || value.equals("")) {
        return DEFAULT_WEB_SERVER_HTTP_PORT;
      }
      this.webServerHttpPort = Integer.parseInt(value);
      return this.webServerHttpPort;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int getWebServerHttpsPort() {
    try {
      if (this.webServerHttpsPort > -1) {
        return this.webServerHttpsPort;
      }
      String value = this.readProperty(
          webServerHttpsPortProperty, false);
      if (value == null || value.equals("")) {
        return DEFAULT_WEB_SERVER_HTTPS_PORT;
      }
      this.webServerHttpsPort = Integer.parseInt(value);
      return this.webServerHttpsPort;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int getJmxPort() {
    try {
      if (this.jmxPort > -1) {
        return this.jmxPort;
      }
      String value = this.readProperty(jmxPortProperty, false);
      // Only a null value selects DEFAULT_JMX_PORT; an empty or non-numeric value fails in
      // parseInt and is rethrown wrapped in RuntimeException.
      if (value == null) {
        return DEFAULT_JMX_PORT;
      }
      this.jmxPort = Integer.parseInt(value);
      return this.jmxPort;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void copy(String targetPath) {
    try {
      // Copies the file at configFilePath to targetPath through FileUtil; any failure comes back
      // as RuntimeException.
      FileUtil.copyFile(this.configFilePath, targetPath, true);
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Nothing is kept between calls: each call builds a new EnhancedProperties on configFilePath and
   * looks the key up in it.
   */
  private String readProperty(String key, boolean required) {
    try {
      EnhancedProperties enhancedProperties = new EnhancedProperties(
          this.configFilePath);
      // A missing required key throws with messages[1], the key and messages[2] joined; a missing
      // optional key falls through to getString, whose result the callers treat as absent when it
      // is null.
      if (!enhancedProperties.containsKey(key) && required) {
        throw new Exception(messages[1] + key
            + messages[2]);
      }
      return enhancedProperties.getString(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each call builds its own EnhancedProperties on the path, sets one key and saves; callers
   * writing two keys make two saves, so a failure on the second leaves the first written.
   */
  private void writeProperty(String key, String value) {
    try {
      EnhancedProperties enhancedProperties = new EnhancedProperties(
          this.configFilePath);
      enhancedProperties.setProperty(key, value);
      enhancedProperties.save();
      return;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
