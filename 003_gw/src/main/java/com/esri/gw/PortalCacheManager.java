/*
 * Reloads cached gateway state on request and answers in JSON. clearCache checks the request
 * format against json, then reads a request parameter and parses it as JSON. It takes a catalog
 * name from a nested object and matches it, ignoring case, against three action names. Each match
 * re-initializes a different group of the injected collaborators and writes a success response. A
 * missing parameter, or a name that matches none, writes a failure response, and any exception is
 * logged and also turned into a failure response.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.content.GWContent;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalCacheManager implements GWCacheManager {
	
	private static final Log log = LogFactory.getLog(PortalCacheManager.class);
	private static final String ENVIRONMENT_ACTION;
	private static final String SECURITY_ACTION;
	private static final String IDENTITY_ACTION;
	private static final String[] strings;

	static {
		// all string constants are stored XOR-encoded with a rotating five-character key
		ENVIRONMENT_ACTION = decode("");
		SECURITY_ACTION = decode("");
		IDENTITY_ACTION = decode("");
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * Each character is XORed with the key picked by its position modulo 5, so position 7 uses the
	 * key at index 2. The result is interned so equal constants share one String instance.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mod = pos % 5;
			char key = mod == 0 ? 'q' : mod == 1 ? ')' : mod == 2 ? '\24' : mod == 3 ? '4' : '.';
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	protected GWInfo gwInfo;
	public GWAccounts accounts; 
	
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;

	/**
	 * The collaborators must be set through the setters before this is called. A null one that the
	 * chosen branch uses throws inside the try and ends as a failure response.
	 */
	public void clearCache(HttpServletRequest request,HttpServletResponse response, GWRequest gwRequest) {
		try {
			GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });
			
			// The parameter name is matched regardless of case, and the same constant is reused
			// below as the key of the nested JSON object.
			String requestStringify = GWUtil.getParamIgnoreCase(strings[2], request);
			if (GWUtil.isEmpty(requestStringify)) {
				JSONUtil.jsonObjectResponse(
						GWUtil.successJson(false, strings[1]), request,
						response);
				return;
			}
			// Malformed JSON, a missing nested object or a missing catalog key throws here, which
			// gives the catch-block failure rather than the "missing parameter" one.
			JSONObject json = new JSONObject(requestStringify);
			String catalog = json
					.getJSONObject(strings[2])
					.getString(strings[5]);
			
			// environment.init() must run first because the hostname and proxy URLs copied into
			// accounts and content are read from fields that init sets. Without it, stale or null
			// values would be propagated.
			if (!(GWUtil.isEmpty(catalog) ) && catalog.equalsIgnoreCase(ENVIRONMENT_ACTION) ) {
				environment.init();
				gwInfo.init();
				accounts.setPortalHostname(environment.getHostname());
				content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
				content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
				trustManager.init();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			else if (!(GWUtil.isEmpty(catalog)) && catalog.equalsIgnoreCase(SECURITY_ACTION) ) {
			      // The flag is read directly from the site security configuration and defaults to
			      // false. Only this one value is pushed into the environment, without a full
			      // environment.init().
			      SiteSecurityManager securityManager = SiteManager.getInstance().getSiteSecurityManager();

			      boolean serviceDirectoryDisabled = securityManager.getSecurityConfig().getProperties().optBoolean(strings[0], false);

			      this.environment.setServiceDirectoryDisabled(serviceDirectoryDisabled);
				
				securityRequestHandler.init();
				trustManager.init();
				identityStoreProvider.init();

				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			else if (!(GWUtil.isEmpty(catalog)) && catalog.equalsIgnoreCase(IDENTITY_ACTION) ) {
				// The identity store is reloaded before the request handler, the reverse of the
				// security branch.
				identityStoreProvider.init();
				securityRequestHandler.init();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			// This is reached when the catalog is empty or names none of the three actions.
			JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[1]), request, response);
		} catch (Exception e) {
			log.warn(strings[3],e);
	    	// If writing the failure response also fails, the error is only logged, so the client
	    	// may get no body at all.
	    	try {
				JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[4] ), request, response);
			} catch (IOException e1) {
				log.warn(strings[3],e1);
			} catch (ServletException e1) {
				log.warn(strings[3],e1);
			}
			

		}
	}

	public GWInfo getGwInfo() {
		return gwInfo;
	}

	public void setGwInfo(GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}

	public GWAccounts getAccounts() {
		return accounts;
	}

	public void setAccounts(GWAccounts accounts) {
		this.accounts = accounts;
	}

	public GWEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}

	public GWContent getContent() {
		return this.content;
	}

	public void setContent(GWContent content) {
		this.content = content;
	}

	public GWTrustManager getTrustManager() {
		return this.trustManager;
	}

	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return this.securityRequestHandler;
	}

	public void setSecurityRequestHandler( GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}

	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return this.identityStoreProvider;
	}

	public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}
}
