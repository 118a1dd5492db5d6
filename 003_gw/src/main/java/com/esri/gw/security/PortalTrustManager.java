package com.esri.gw.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.account.AccountSettingsHandler;
import com.esri.gw.data.GWAccountSettings;
import com.esri.gw.data.GWServer;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.json.JSONArray;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trust manager that validates server certificates with the default trust
 * manager and keeps the trusted and registered machines.
 */

public class PortalTrustManager implements GWTrustManager {

	private static X509TrustManager defaultTrustManager = null;
	private static SSLContext sslContext = null;

	/**
	 * Constructor. Initializes Trust Manager.
	 */
	public PortalTrustManager() {
		KeyStore ks = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(ks);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					defaultTrustManager = (X509TrustManager) manager;
					break;
				}
			}
			sslContext = SSLContext.getInstance(strings[8]);
			sslContext.init(null, getSSLTrustManagers(), new SecureRandom());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Map<String, String> machines = null;
	List<String> allowedReferers = new ArrayList<String>();
	private boolean restrictMachines = false;
	private static String localHostKey, adaptorHostKey, adaptorMachineKey;
	static {
		localHostKey = unmask(prepare(""));
		adaptorMachineKey = unmask(prepare(""));
		adaptorHostKey = unmask(prepare(""));
	}

	/** Message logged when a server certificate is rejected. */
	private static final String trustFailureMessage = unmaskTrustFailure("".toCharArray());

	/**
	 * Tests if the specified machine or IP address is trusted.
	 * 
	 * @param machine name of the machine or IP address
	 * @param subjAltNames collection of subject alternative names from the server
	 * @return true, if trusted
	 */
	public boolean isMachineTrusted(String machine,
	Collection<List<?>> subjAltNames) {
		Collection<String> trustedMachineCollection = machines.values();
		if (trustedMachineCollection.contains(machine)) {
			return true;
		}
		for (String altMachine : trustedMachineCollection) {
			if (matchesAltName(altMachine, subjAltNames)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an array of all trusted machines.
	 * 
	 * @return an array of all trusted machines
	 */
	public String[] getTrustedMachines() {
		if (machines == null) {
			init();
		}
		return machines.values().toArray(new String[] {});
	}
	
	public PortalEnvironment getPortalEnvironment () {
		return portalEnvironment;
	}
	
	public void setPortalEnvironment(PortalEnvironment portalEnv) {
		portalEnvironment = portalEnv;
	}
	


	/**
	 * Returns trust managers that reject a server certificate when the
	 * default validation rejects it.
	 * 
	 * @return the verify trust manager
	 */
	public TrustManager[] getSSLTrustManagers() {
		return new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return defaultTrustManager.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(
			X509Certificate[] certs, String authType)
			throws CertificateException {
				defaultTrustManager.checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(
			X509Certificate[] certs, String authType)
			throws CertificateException {
				try {
					defaultTrustManager.checkServerTrusted(certs, authType);
				} catch (CertificateException ce) {
					log.error(trustFailureMessage, ce);
					throw ce;
				}
			}
		} };

	}


	public SSLContext getSSLContext() {
		return sslContext;
	}

	/**
	 * Initializes the trusted machines member.
	 */
	@Override
	public void init() {
		accountSettingsKey = strings[1]
			+ defaultAccountId + strings[0];

		try {

			if (machines != null) {
				machines.clear();
			} else {
				machines = new HashMap<String, String>();
			}
			machines.put(localHostKey, IPUtil.getFQLocalHost().toLowerCase());

			restrictMachines = false;

			if (SiteManager.getInstance() == null) {
				return;
			}

			SystemManager sysMgr = null;
			SiteSecurityManager secMgr = null;
			try {
				sysMgr = SiteManager.getInstance().getSystemManager();
				secMgr = SiteManager.getInstance().getSiteSecurityManager();

			} catch (Exception e) {
				// managers stay null when unavailable
			}

			// Add the Web Server hostname to the list of Trusted Hostnames
			if (sysMgr != null) {
				WebAdaptor[] webAdaptors = sysMgr.getAllWebAdaptors();
				for (WebAdaptor wa : webAdaptors) {
					machines.put(adaptorMachineKey, wa.getMachineName().toLowerCase());
                    machines.put(adaptorHostKey, new URL(wa.getURL()).getHost().toLowerCase());
				}
			}

			if (secMgr == null) {
				return; // no security manager
			}
			SecurityConfig sc = secMgr.getSecurityConfig();
			if (sc == null) {
				return; // no config settings
			}
			JSONObject jo = sc.getProperties();
			if (jo == null) {
				return; // no properties
			}
			if (jo.has(strings[3]) == false) {
				return; // no TRUSTED MACHINES
			}
			String trustedMachinesList = jo.getString(strings[3]);
			if (trustedMachinesList == null || trustedMachinesList.length() == 0) {
				return; // no TRUSTED MACHINES
			}
			String[] trustedMachines = trustedMachinesList.split(""); //$NON-NLS-1$
			if (trustedMachines.length > 0) {
				restrictMachines = true;
			}
			for (String aTrustedMachine : trustedMachines) {
				if (aTrustedMachine != null && aTrustedMachine.length() > 0) {
					machines.put(aTrustedMachine, aTrustedMachine);
				}
			}
		} catch (Exception e) {
			log.error(strings[2], e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks whether certificate is trusted.
	 * 
	 * @param certs array of X509Certificate
	 * @return true if certificate is trusted
	 */
	private boolean isTrustedCertificateChain(X509Certificate[] certs) {

		// verify it is a valid chain
		if (certs == null || certs.length == 0) {
			return false;
		}

		// Check for the common name of the subject
		Principal subjectDN = certs[0].getSubjectDN();
		if (subjectDN == null || subjectDN.getName() == null
		|| subjectDN.getName().length() == 0) {
			return false;
		}

		String[] parts = subjectDN.getName().split(""); //$NON-NLS-1$
		String host = ""; //$NON-NLS-1$
		for (String aPart : parts) {
			if (aPart.contains(strings[31])) {
				host = aPart.trim().substring(3);
				break;
			}
		}

		if (host.length() < 0) {
			return false;
		}

		host = host.toLowerCase();

		Collection<List<?>> subjAltNames = null;
		try {
			subjAltNames = certs[0].getSubjectAlternativeNames();
		} catch (CertificateParsingException cpe) {
			log.debug(strings[22], cpe);
		}

		// See if specific machine has been included
		if (isMachineTrusted(host, subjAltNames)) {
			log.debug(strings[23]);
			return true;
		}

		// See if URLs on Federated Servers have been included
        List<GWServer> servers = this.getDatabase().getRootRegisteredServers();
        if (servers.size() == 0) {
        	servers = this.getDatabase().getServers(defaultAccountId);
        }
        for (GWServer server: servers) {
        	
        	if (server.getName().toLowerCase().equalsIgnoreCase(host)) {
        		log.debug(strings[33]);
        		return true;
        	}
        	if (matchesAltName(server.getName(), subjAltNames)) {
                log.debug(strings[30]);
                return true;
            }
        	
        	/* [host from hosted service URL] */
        	try {
        		if (new URL(server.getUrl()).getHost().toLowerCase().equalsIgnoreCase(host)) {
        			log.debug(strings[25]);
        			return true;
        		}
        	} catch (MalformedURLException me) {
        		log.warn(strings[27]);
        	}
            
            /* [host from hosted service URL] */
            try {
                if (matchesAltName(new URL(server.getUrl()).getHost(), subjAltNames)) {
                    log.debug(strings[26]);
                    return true;
                }
            } catch (MalformedURLException me) {
                log.warn(strings[27]);
            }
            
            /* [admin host] */
            try {
                if (new URL(server.getAdminUrl()).getHost().toLowerCase().equalsIgnoreCase(host)) {
                    log.debug(strings[28]);
                    return true;
                }
            } catch (MalformedURLException me) {
                log.warn(strings[29]);
            }

            /* [host from admin URL] */
            try {
                if (matchesAltName(new URL(server.getAdminUrl()).getHost(), subjAltNames)) {
                    log.debug(strings[24]);
                    return true;
                }
            } catch (MalformedURLException me) {
                log.warn(strings[29]);
            }
        }

		// Is trusted as set in Account Settings (Account Manager)
		if (this.isTrustedByAccountSettings(host, subjAltNames)) {
			log.debug(strings[32]);
			return true;
		}

		return false;
	}

	public URL updateTrustedMachineUrl(URL aUrl) {
		try {
			boolean isTrusted = false;
			String hostFromWa = machines.get(adaptorHostKey);
 			String wa = machines.get(adaptorHostKey);
			String trustedMachine = aUrl.getHost();

			// if trusted host is the web adaptor or is itself
			if (wa.equalsIgnoreCase(trustedMachine)
				|| hostFromWa.equalsIgnoreCase(trustedMachine)) {
				isTrusted = true;
			}

			if (isTrusted) {
				String portalHost = portalEnvironment.getLocalHostname();
				int portalHTTP = portalEnvironment.getLocalHTTPPort();
				int portalHTTPS = portalEnvironment.getLocalHTTPSPort();

				String context = aUrl.getFile();
				final int contextBeginIndex = context.indexOf(""); //$NON-NLS-1$
				final int contextEndIndex = context.indexOf("", contextBeginIndex + 1); //$NON-NLS-1$
				if (!context.substring(contextBeginIndex, contextEndIndex).toLowerCase()
					.equals(strings[10])) {
					context = strings[10] + context.substring(contextEndIndex);
				}

				aUrl = new URL(aUrl.getProtocol()
					+ strings[5]
					+ portalHost
					+ "" //$NON-NLS-1$
					+ (strings[9].equalsIgnoreCase(aUrl.getProtocol()) ? portalHTTPS
					: portalHTTP) + "" + context); //$NON-NLS-1$
			}
		} catch (Exception e) {
			return aUrl;
		}

		return aUrl;
	}

	/**
	 * Gets the data base.
	 * 
	 * @return the data base.
	 */
	public GWDatabase getDatabase() {
		return database;
	}

	/**
	 * Dependency to allow Trust Manager to query the database.
	 * 
	 * @param database the database to set
	 */
	public void setDatabase(GWDatabase database) {
		this.database = database;
	}

	/**
	 * Gets the default account id.
	 * 
	 * @return the default account id.
	 */
	public String getDefaultAccountId() {
		return defaultAccountId;
	}

	/**
	 * Sets the default account id.
	 * 
	 * @param defaultAccountId the default account id to set.
	 */
	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}

	/**
	 * Updates allowed referers list.
	 * 
	 * @param referers the referers
	 */
	public void updateAllowedReferersList(String[] referers) {
		if (referers != null && referers.length > 0) {
			for (String referer : referers) {
				allowedReferers.add(referer);
			}
		}

	}

	/**
	 * Verifies if URL is allowed.
	 * 
	 * @param url the url
	 * @return true, if trusted
	 */
	public boolean isTrustedUrl(URL url) {

		// Check URL path
		String path = url.getPath();
		if (path != null) {
			String pathLowerCase = path.toLowerCase();
			if (pathLowerCase
			.indexOf(strings[4]) >= 0
			|| pathLowerCase
			.indexOf(strings[7]) >= 0) {
				return false;
			}
		}

		if (restrictMachines == false) {
			return true;
		}

		// check allowed machines
		String[] trustedMachines = this.getTrustedMachines();
		if (trustedMachines != null && trustedMachines.length > 0) {
			for (String machine : trustedMachines) {
				if (url.getHost().matches(""+Pattern.quote(machine)+strings[6])) { //$NON-NLS-1$
					return true;
				}
			}
		}

		// check allowed referers
		if (allowedReferers != null) {
			String base = url.getProtocol()
			+ strings[5] + url.getHost();
			for (String referer : allowedReferers) {
				if (base.matches(""+referer+strings[6])) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets the account_settings handler.
	 * 
	 * @return the AccountSettingsHandler.
	 */
	public AccountSettingsHandler getAccountSettingsHandler() {
		return accountSettingsHandler;
	}

	/**
	 * Sets the account settings handler.
	 * 
	 * @param handler the AccountSettingsHandler to set
	 */
	public void setAccountSettingsHandler(AccountSettingsHandler handler) {
		this.accountSettingsHandler = handler;
	}

	/**
	 * Determine if the server is a trusted GIS server based on the print,
	 * geocode and geometry service urls in the Account Settings.
	 * 
	 * @param name the host name
	 * @param subjAltNames list of alternate names
	 * @return true, if trusted host
	 */
	private boolean isTrustedByAccountSettings(String name, Collection<List<?>> subjAltNames) {
		try {
			GWAccountSettings settings = accountSettingsHandler.getAccountSettingsFile(accountSettingsKey);
			if (settings == null) {
				return false;
			}

			// check for Printing Tools Service
			JSONObject json = null;
			try {
				String printingSvcTask = settings.getPrintServiceTask();
				if (GWUtil.isEmpty(printingSvcTask) == false) {
					json = new JSONObject(printingSvcTask);
					URL svcUrl = new URL(json.optString(strings[12]));
					if (svcUrl != null) {
						String host = svcUrl.getHost();
						if (matchesAltName(host, subjAltNames)) {
							log.debug(strings[20]);
							return true;
						}
						if (host.toLowerCase().equals(name)) {
							log.debug(strings[11]);
							return true;
						}
					}
				}
			} catch (Exception e) {
				log.warn(strings[18], e);
			}

			// check for Geocode Services (array)
			String geocodeServicesList = settings.getGeocodeService();
			if (!GWUtil.isEmpty(geocodeServicesList)
			&& geocodeServicesList.length() > 0) {
				try {
					JSONArray svcArray = new JSONArray(geocodeServicesList);
					if (svcArray != null) {
						for (int iSvc = 0; iSvc < svcArray.length(); iSvc++) {
							json = new JSONObject(svcArray.optString(iSvc));

							URL svcUrl = new URL(json.optString(strings[12]));
							if (svcUrl != null) {
								String host = svcUrl.getHost();
								if (matchesAltName(host, subjAltNames)) {
									log.debug(strings[16]);
									return true;
								}
								if (host.toLowerCase().equals(name)) {
									log.debug(strings[14]);
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
					log.warn(strings[15], e);
				}
			}

			// Check for Geometry (single)
			try {
				String geometryService = settings.getGeometryService();
				if (GWUtil.isEmpty(geometryService) == false) {
					json = new JSONObject(geometryService);
					URL svcUrl = new URL(json.optString(strings[12]));
					if (svcUrl == null) {
                        return false;
                    }
                    String host = svcUrl.getHost();
                    if (matchesAltName(host, subjAltNames)) {
                        log.debug(strings[21]);
                        return true;
                    }
                    if (host.toLowerCase().equals(name)) {
                        log.debug(strings[17]);
                        return true;
                    }
				}
			} catch (Exception e) {
				log.warn(strings[19], e);
			}
			
        	return false;
		} catch (Exception e) {
			log.warn(strings[13], e);
		}

		return false;
	}

	 /**
     * Checks the presence of the host name in the alternate names of the certificate
     *
     * @param host the host name
     * @param subjAltNames the subject alternative names of the certificate
     *
     * @return true or false
     */
    private static boolean matchesAltName(String host,
    Collection<List<?>> subjAltNames) {

        try {
            if (subjAltNames != null && !GWUtil.isEmpty(host)) {
                for (List<?> listItem : subjAltNames) {
                    if (((Integer) listItem.get(0)).intValue() == IPAdressType) {
                        // Check type: IPADDRESStype, check value:IP address
                        if (host.equalsIgnoreCase((String) listItem.get(1))) {
                            return true;
                        }
                    }
                    // Check type: DNStype, check value:host name
                    if (((Integer) listItem.get(0)).intValue() == DNStype) {
                        if (host.equalsIgnoreCase((String) listItem.get(1))) {
                            return true;
                        }

                    }
                    // Other types (url, other name, etc.) are skipped
                }
            }
        } catch (Exception e) {
            // log a warning and return false
            log.warn(strings[34], e);
            return false;
        }
        // return false when there isn't a match
        return false;
    }

    /**
     * Converts an encoded literal to characters; a single-character literal
     * carries an extra mask on its first character.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    /** Decodes the characters of an encoded literal. */
    private static String unmask(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
            case 0:
                mask = 124;
                break;
            case 1:
                mask = 16;
                break;
            case 2:
                mask = 56;
                break;
            case 3:
                mask = 37;
                break;
            default:
                mask = 55;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /** Decodes the characters of the certificate rejection message. */
    private static String unmaskTrustFailure(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
            case 0:
                mask = 118;
                break;
            case 1:
                mask = 5;
                break;
            case 2:
                mask = 81;
                break;
            case 3:
                mask = 39;
                break;
            default:
                mask = 78;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    private static final int IPAdressType = 7;
    private static final int DNStype      = 2;
    /** the log object. */
    private static final Log         log = LogFactory.getLog(PortalTrustManager.class);
    private static final String[]    strings;
    static {
        strings = new String[35];
        strings[0] = unmask(prepare(""));
        strings[1] = unmask(prepare(""));
        strings[2] = unmask(prepare(""));
        strings[3] = unmask(prepare(""));
        strings[4] = unmask(prepare(""));
        strings[5] = unmask(prepare(""));
        strings[6] = unmask(prepare(""));
        strings[7] = unmask(prepare(""));
        strings[8] = unmask(prepare(""));
        strings[9] = unmask(prepare(""));
        strings[10] = unmask(prepare(""));
        strings[11] = unmask(prepare(""));
        strings[12] = unmask(prepare(""));
        strings[13] = unmask(prepare(""));
        strings[14] = unmask(prepare(""));
        strings[15] = unmask(prepare(""));
        strings[16] = unmask(prepare(""));
        strings[17] = unmask(prepare(""));
        strings[18] = unmask(prepare(""));
        strings[19] = unmask(prepare(""));
        strings[20] = unmask(prepare(""));
        strings[21] = unmask(prepare(""));
        strings[22] = unmask(prepare(""));
        strings[23] = unmask(prepare(""));
        strings[24] = unmask(prepare(""));
        strings[25] = unmask(prepare(""));
        strings[26] = unmask(prepare(""));
        strings[27] = unmask(prepare(""));
        strings[28] = unmask(prepare(""));
		strings[29] = unmask(prepare(""));
		strings[30] = unmask(prepare(""));
        strings[31] = unmask(prepare(""));
        strings[32] = unmask(prepare(""));
  		strings[33] = unmask(prepare(""));
        strings[34] = unmask(prepare(""));
    } 
    protected PortalEnvironment portalEnvironment;
    protected GWDatabase database;
    protected String defaultAccountId;
    AccountSettingsHandler accountSettingsHandler = null;
    String accountSettingsKey = null;

}
