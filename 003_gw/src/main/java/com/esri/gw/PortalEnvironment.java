/*
 * Works out and caches the host names, ports and proxy base URLs under which the portal is
 * reached, using the portal's site and system configuration. init() picks one source. If the site
 * is not initialized, it uses the local fully qualified host with ports 7080/7443. Otherwise it
 * prefers a URL from system properties, then the first registered web adaptor, and falls back to
 * local defaults again. applyUrl and applyWebAdaptor derive the hostname, ports and
 * context-qualified portal hostnames that the getters and proxy URL builders read, so init should
 * run before those are used. getLocalHostname and getGatewayURL look up their properties on first
 * use and cache them in fields.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.security.GWIdentityStoreProviderImpl;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalEnvironment
implements GWEnvironment
{
	private static final Log log;
	public static final String DEFAULT_CONTEXT_NAME = "";
	private static final int DEFAULT_HTTP_PORT = 7080;
	private static final int DEFAULT_HTTPS_PORT = 7443;

	/**
	 * Public-facing ports start at 80/443 in the constructor and are replaced by whichever source
	 * init applies.
	 */
	private int httpPort;
	private int httpsPort;
	private String portalHostname;
	private String portalHttpsHostname;
	private String hostname;
	/**
	 * This is written both by init and by setServiceDirectoryDisabled, which the cache manager
	 * calls when the security settings change.
	 */
	protected boolean serviceDirectoryDisabled;
	protected String portalLocalHostname;
	private String gatewayUrl;
	/**
	 * These are the portal's own listening ports. They keep 7080/7443 unless system properties
	 * override them in init.
	 */
	private int localHttpPort;
	private int localHttpsPort;
	private static final String[] strings;
	static {
		// all string constants are stored XOR-encoded with a rotating five-character key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		strings = decoded;
		log = LogFactory.getLog(PortalEnvironment.class);
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mod = pos % 5;
			char key = mod == 0 ? 'o' : mod == 1 ? 'b' : mod == 2 ? '\34' : mod == 3 ? 'p' : 'R';
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	
	/**
	 * Only assigns defaults and does no site lookups. When PortalLicenseManager.l is true, every
	 * construction inverts GWIdentityStoreProviderImpl.F, so two instances built this way cancel
	 * each other out.
	 */
	public PortalEnvironment() {
		boolean flag = PortalLicenseManager.l;
		this.httpPort = 80;
		this.httpsPort = 443;
		this.portalHostname = null;
		this.portalHttpsHostname = null;
		this.hostname = null;
		this.serviceDirectoryDisabled = false;
		this.portalLocalHostname = null;
		this.gatewayUrl = null;
		this.localHttpPort = DEFAULT_HTTP_PORT;
		this.localHttpsPort = DEFAULT_HTTPS_PORT;
		if (flag) {
			GWIdentityStoreProviderImpl.F = !GWIdentityStoreProviderImpl.F;
		}
	}

	@Override
	public void init()
	  {
	    // Any checked or unchecked failure from the site managers leaves init wrapped in a
	    // RuntimeException, with fields possibly half updated.
	    try
	    {
	      if (!SiteManager.getInstance().isSiteInitialized()) {
	        useLocalDefaults();
	        return;
	      }

	      SiteSecurityManager securityManager =SiteManager.getInstance().getSiteSecurityManager();
	      if (null != securityManager) {
	        try {
	          // An absent property yields false. A failure reading the security config aborts
	          // init.
	          this.serviceDirectoryDisabled = securityManager.getSecurityConfig().getProperties().optBoolean(strings[10], false);
	        }
	        catch (Exception e) {
	          throw new RuntimeException(e);
	        }

	      }
	      SystemManager systemManager = SiteManager.getInstance().getSystemManager();

	      SystemProperties properties = systemManager.getSystemProperties();
	      // When properties is null, the local ports keep their previous values. When only a key
	      // is absent, that port falls back to 7080 or 7443.
	      if (null != properties) {
	        this.localHttpPort = properties.optInt(strings[9], DEFAULT_HTTP_PORT);
	        this.localHttpsPort = properties.optInt(strings[12], DEFAULT_HTTPS_PORT);
	      }

	      // An explicit URL property wins over web adaptors. Of several adaptors only the first
	      // one in the returned array is used.
	      if ((null != properties) && (properties.has(strings[11]))) {
	        applyUrl(properties.getString(strings[11]));
	      }
	      else {
	        WebAdaptor[] adaptors = systemManager.getAllWebAdaptors();
	        if (adaptors.length > 0) {
	          applyWebAdaptor(adaptors[0]);
	        }
	        else
	          useLocalDefaults();
	      }
	    }
	    catch (Exception e)
	    {
	      throw new RuntimeException(e);
	    }
	  }
	
	/**
	 * Only a value taken from system properties is cached. The IPUtil fallback is not stored, so
	 * it is resolved again on every call until the property appears.
	 */
	public String getLocalHostname() {
	    try {
	      if (null != this.portalLocalHostname) {
	        return this.portalLocalHostname;
	      }
	      SystemManager manager = SiteManager.getInstance().getSystemManager();
	      SystemProperties properties = manager.getSystemProperties();
	      if ((null != properties) && (properties.has(strings[14]))) {
	        this.portalLocalHostname = properties.getString(strings[14]);
	        return this.portalLocalHostname;
	      }
	      return IPUtil.getFQLocalHost();
	    }
	    catch (Exception e) {
	      throw new RuntimeException(e);
	    }
	}
	

	
	
	@Override
	public String getHostname() {
		return this.hostname;
	}
	
	public String getPortalHostname() {
		return this.portalHostname;
	}


	  public int getLocalHTTPPort() {
	    return this.localHttpPort;
	  }

	  public int getLocalHTTPSPort() {
	    return this.localHttpsPort;
	  }

	  @Override
	  public String getProxyServerBaseUrl()
	  {
	    // This reads portalHostname, so before init sets it the URL contains the text "null".
	    return strings[6] + this.portalHostname + strings[2];
	  }

	  @Override
	  public String getProxyServerBaseHttpsUrl()
	  {
	    return strings[1] + this.portalHttpsHostname + strings[2];
	  }

	  public int getHTTPPort()
	  {
	    return this.httpPort;
	  }

	  public int getHTTPSPort()
	  {
	    return this.httpsPort;
	  }

	  public String getPortalHttpsHostname() {
	    // This is derived from portalHostname rather than the portalHttpsHostname field, swapping
	    // the local HTTP port for the local HTTPS port when the port text is found. It throws
	    // NullPointerException if called before portalHostname is set.
	    String hostname = getPortalHostname();

	    if (hostname.indexOf(getLocalHTTPPort() + strings[8]) != -1) {
	      String baseHostname = hostname.substring(0, hostname.indexOf(""));
	      hostname = baseHostname + "" + getLocalHTTPSPort() + strings[8];
	    }

	    return hostname;
	  }
	  
	  public void setPortalHostname(String portalHostname) {
	  }

	public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
	}

	public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {
	}


	public boolean isServiceDirectoryDisabled() {
		return this.serviceDirectoryDisabled;
	}


	@Override
	public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
		this.serviceDirectoryDisabled=serviceDirectoryDisabled;
		
	}


	  /**
	   * A non-empty cached value short-circuits. It returns null when the site is not initialized,
	   * properties are missing, or any lookup fails, and that failure is logged only at debug
	   * level.
	   */
	  public String getGatewayURL()
	  {
	    try
	    {
	      if ((null != this.gatewayUrl) && (!(this.gatewayUrl.isEmpty()))) {
	        return this.gatewayUrl;
	      }

	      SiteManager siteManager = SiteManager.getInstance();
	      if (!(siteManager.isSiteInitialized())) {
	        return null;
	      }

	      SystemManager manager = siteManager.getSystemManager();

	      SystemProperties properties = manager.getSystemProperties();
	      if (null == properties) {
	        return null;
	      }

	      this.gatewayUrl = properties.getString(strings[0]);

	      return this.gatewayUrl;
	    } catch (Exception e) {
	      log.debug(e.getLocalizedMessage(), e);
	    }return null;
	  }

	  /**
	   * Sets the public ports to 7080/7443 as well, not only the local ones, so the derived
	   * hostnames point straight at the portal machine.
	   */
	  private void useLocalDefaults()
	  {
	    try
	    {
	      this.hostname = IPUtil.getFQLocalHost();
	      this.httpPort = DEFAULT_HTTP_PORT;
	      this.httpsPort = DEFAULT_HTTPS_PORT;
	      this.portalHostname = (this.hostname + "" + this.httpPort + "" + "");
	      this.portalHttpsHostname = (this.hostname + "" + this.httpsPort + "" + "");
	    }
	    catch (Exception e) {
	      log.error(strings[7], e);
	      throw new RuntimeException(e);
	    }
	  }



  /**
   * When the protocol equals strings[4] and the URL has an explicit port, for example 8443, only
   * httpsPort becomes 8443 and httpPort keeps its earlier value. A URL with no port resets both
   * ports to 443/80. The context name is the first path segment: "/arcgis/home" and "/arcgis" both
   * give "arcgis". An empty path makes substring(1) throw, which surfaces as RuntimeException.
   */
  private void applyUrl(String serviceUrl)
  {
    try
    {
      URL portalUrl = new URL(serviceUrl);

      if (portalUrl.getProtocol().equalsIgnoreCase(strings[4])) {
        if (portalUrl.getPort() != -1) {
          this.httpsPort = portalUrl.getPort();
        }
        else {
          this.httpsPort = 443;
          this.httpPort = 80;
        }

      }
      else if (portalUrl.getPort() != -1) {
        this.httpPort = portalUrl.getPort();
      }
      else {
        this.httpPort = 80;
        this.httpsPort = 443;
      }

      this.hostname = portalUrl.getHost();

      String portalFullyQualifiedContextName = portalUrl.getPath().substring(1);
      int idx = portalFullyQualifiedContextName.indexOf('/');
      String portalContextName = idx > 0 ? portalFullyQualifiedContextName
        .substring(0, idx) : portalFullyQualifiedContextName;

      this.portalHostname = this.hostname;
      // Default ports are left out of the portal hostname, so 80 or 443 never appear in it.
      if (this.httpPort != 80) {
        this.portalHostname += "" + this.httpPort;
      }
      this.portalHostname += "" + portalContextName;

      this.portalHttpsHostname = this.hostname;
      if (this.httpsPort != 443) {
        this.portalHttpsHostname += "" + this.httpsPort;
      }
      this.portalHttpsHostname += "" + portalContextName;
    } catch (Exception e) {
      log.error(strings[13], e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Same derivation as applyUrl, except that an explicit port in the adaptor URL sets one port and
   * takes the other from the adaptor's own HTTP or HTTPS port setting.
   */
  private void applyWebAdaptor(WebAdaptor wa)
  {
    try {
      URL portalUrl = new URL(wa.getURL());

      if (portalUrl.getProtocol().equalsIgnoreCase(strings[4])) {
        if (portalUrl.getPort() != -1) {
          this.httpsPort = portalUrl.getPort();
          
          this.httpPort = wa.getHttpPort();
        }
        else {
          this.httpsPort = 443;
          this.httpPort = 80;
        }

      }
      else if (portalUrl.getPort() != -1) {
        this.httpPort = portalUrl.getPort();
        this.httpsPort = wa.getHttpsPort();
      }
      else {
        this.httpPort = 80;
        this.httpsPort = 443;
      }

      this.hostname = portalUrl.getHost();

      String portalFullyQualifiedContextName = portalUrl.getPath().substring(1);
      int idx = portalFullyQualifiedContextName.indexOf('/');
      String portalContextName = idx > 0 ? portalFullyQualifiedContextName
        .substring(0, idx) : portalFullyQualifiedContextName;

      this.portalHostname = this.hostname;
      if (this.httpPort != 80) {
        this.portalHostname += "" + this.httpPort;
      }
      this.portalHostname += "" + portalContextName;

      this.portalHttpsHostname = this.hostname;
      if (this.httpsPort != 443) {
        this.portalHttpsHostname += "" + this.httpsPort;
      }
      this.portalHttpsHostname += "" + portalContextName;
    }
    catch (Exception e) {
      log.error(strings[5], e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when the site is not initialized, properties are missing, or any lookup throws.
   * Otherwise it returns whatever optString gives for the key.
   */
  public String getSystemProperty(String key)
  {
    String value;
    try {
      SiteManager siteManager = SiteManager.getInstance();
      if (!(siteManager.isSiteInitialized())) {
        return null;
      }
      SystemManager manager = siteManager.getSystemManager();

      SystemProperties properties = manager.getSystemProperties();
      if (null == properties) {
        return null;
      }
      value = properties.optString(key);
    }
    catch (Exception e) {
      return null;
    }
    return value;
  }

  public String getKeyStorePath()
  {
    // The keystore lives under the portal's SSL directory with SSLManager's default file name.
    return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
  }

  public String getKeyStorePassword()
  {
    return strings[3];
  }

  public String getSAMLCertAlias()
  {
    return strings[15];
  }
}
