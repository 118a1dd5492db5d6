package com.esri.arcgis.portal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.portal.PortalHomeFixture;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigManagerTest extends PortalHomeFixture
{
  static final String CONFIG = "framework/etc/portal-config.properties";

  /**
   * Reads the file directly, without going through ConfigManager.
   */
  Properties config() throws Exception
  {
    Properties properties = new Properties();
    try (Reader in = new FileReader(path(CONFIG).toFile()))
    {
      properties.load(in);
    }
    return properties;
  }

  @Test
  void gettersReadPlainKeysAndFallBackOrFailWithoutTheHiddenKey() throws Exception
  {
    // One instance serves the whole test, and later writes are still seen, so the getters read the
    // file on every call.
    ConfigManager config = new ConfigManager();
    // without values: the stand-in file holds one plain key and no "" key
    assertEquals("false", config.getAutoAccountCreationProperty());
    assertEquals("", config.getIdpLdapUserName());
    assertEquals("localhost", config.getDBHost());
    // With the key absent, the defaults apply: for example 7654 for the database port and -1 for
    // the web adaptor https port.
    assertEquals(7654, config.getDBPort());
    assertEquals(7080, config.getWebServerHttpPort());
    assertEquals(7099, config.getJmxPort());
    assertEquals(-1, config.getWebAdaptorHttpsPort());
    assertNull(config.getSharedKey());
    // the folders fall back on the root data folder, read as required under its hidden key ""
    assertThrows(RuntimeException.class, config::getDBDir);
    assertThrows(RuntimeException.class, config::getContentDir);
    assertThrows(RuntimeException.class, config::getRootDataDir);

    // with values
    write(CONFIG, "idp.ldap.user=admin", "config.portal.autoaccountcreation=true");
    assertEquals("admin", config.getIdpLdapUserName());
    assertEquals("true", config.getAutoAccountCreationProperty());
    // every hidden key is "": one value answers them all, a folder and a port alike
    write(CONFIG, "=7443");
    assertEquals("7443", config.getDBDir());
    assertEquals(7443, config.getDBPort());
    assertEquals("7443", config.getIndexServerHost());
  }

  @Test
  void sharedKeyWriterLosesTheKeyToItsFlagUnderTheSameHiddenKey() throws Exception
  {
    ConfigManager config = new ConfigManager();
    config.putSharedKey("shared-secret");
    // sharedKeyProperty and sharedKeyEncryptedProperty are both "": the flag (messages[0], "") overwrites the encrypted key
    assertEquals("", config().getProperty(""));
    // getSharedKey takes "" for encrypted (it starts with the hidden marker "") and fails to decrypt it
    assertThrows(RuntimeException.class, new ConfigManager()::getSharedKey);
    // and the "" key now answers the other hidden keys: the database folder is "", its port no number
    assertEquals("", new ConfigManager().getDBDir());
    assertThrows(NumberFormatException.class, new ConfigManager()::getDBPort);
  }

  @Test
  void idpPasswordWriterEncryptsUnlessToldItIsEncrypted() throws Exception
  {
    ConfigManager config = new ConfigManager();
    // false means the value is given in plain text and is to be encrypted before storing.
    config.putIdpPassword(ConfigManager.IDP_LDAP_USER_PASSWORD, "ldap-secret", false);
    String stored = config.getIdpLdapPassword();
    assertNotEquals("ldap-secret", stored);
    assertEquals("ldap-secret", KeyUtil.decryptKey(stored));
    // the encrypted flag is written as messages[0], hidden: ""
    assertEquals("", config.getIdpPasswordIsEncrypted());

    // true stores the value exactly as given.
    config.putIdpPassword(ConfigManager.IDP_AD_USER_PASSWORD, "already-encrypted", true);
    assertEquals("already-encrypted", config.getIdpAdPassword());
  }
}
