/*
 * Authenticates portal requests and turns them into an AuthenticatedUser, or null for anonymous
 * access. extractUserFromRequest takes an access token from a request parameter or cookie,
 * decrypts it with crypto and checks it with the AccessTokenValidator. When there is no token, or
 * the token fails, it falls back to checkForWebAdaptorAuthentication. That method decrypts a
 * header with the static sharedCryptographer built in init, maps the identity to a community user,
 * and logs that user in, registers a new one or sets a guest cookie. A successful login writes an
 * auth cookie holding a freshly encrypted token. The collaborators are supplied through setters
 * and are dereferenced without null checks, so they must be set before requests arrive.
 */
package com.esri.gw.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.gw.GWException;
import com.esri.gw.HttpException;
import com.esri.gw.PortalLicenseManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.data.GWAccount;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserAccess;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GWSecurityRequestHandlerPortalImpl
  implements GWSecurityRequestHandler
{
  /**
   * Status returned when a token passed as a parameter cannot be accepted and the header fallback
   * yields no user.
   */
  private static final int INVALID_TOKEN_STATUS = 498;
  /**
   * Cookie lifetime in seconds: 7200 / 3600 = two hours, used for both the auth and guest cookies.
   */
  private static final int COOKIE_MAX_AGE = 7200;
  /**
   * Static, so every instance shares the one key that the last init call read from the web adaptor
   * configuration. The header-decrypting methods call init themselves while it is still null.
   */
  private static AESCryptographer sharedCryptographer = null;
  /**
   * Quota in megabytes; loginOrRegisterUser multiplies it by 1024 * 1024 to get bytes for each
   * auto-created user.
   */
  protected long storageQuota = 2048L;
  /**
   * Account id stamped onto every auto-created user.
   */
  protected String defaultAccountId = null;
  protected GWCommunity community;
  protected GWAccounts accounts;
  protected GWSecurityManager securityManager;
  protected GWDatabase database;
  /**
   * Encrypts the tokens written by setAuthCookie and decrypts the tokens read in
   * extractUserFromRequest; it is separate from the shared web adaptor key.
   */
  protected AESCryptographer crypto;
  /**
   * An existing user whose record was modified longer ago than this many seconds is refreshed from
   * the identity store at login; 7200 seconds is two hours.
   */
  private long userRefreshSeconds = 7200L;
  private static final String AUTH_COOKIE_NAME = decode("");
  private static final String GUEST_COOKIE_NAME = decode("");
  private static final String AUTO_CREATE_USERS_PROPERTY = decode("");
  private static final String VALIDATE_IDP_USER_PROPERTY = decode("");
  private static final String LOCAL_PROVIDER = decode("");
  public static final String ENTERPRISE_PROVIDER = "";
  private static final String AUTH_COOKIE_FORMAT = decode("");
  private static final String GUEST_COOKIE_FORMAT = decode("");
  private AccessTokenValidator tokenValidator = null;
  /**
   * Field initializers run during construction, before any setter, so securityManager is still
   * null here and this starts null; init recomputes it.
   */
  GWIdentityStoreProvider identityStoreProvider = this.securityManager == null ? null : this.securityManager.getIdentityStoreProvider();
  protected PortalLicenseManager licenseManager = null;
  private static final Log log = LogFactory.getLog(GWSecurityRequestHandlerPortalImpl.class);
  /**
   * These three flags are set by init, the first two from the security config properties and
   * caseSensitive from the identity store provider.
   */
  private boolean autoCreateUsers = false;
  private boolean caseSensitive = true;
  private boolean validateIdpUser = false;
  /**
   * Positional table of 38 values indexed directly throughout the class, so the order of entries
   * must not change.
   */
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };
  
  /** Restores an encoded string literal by XOR-ing each character with a rotating five-value mask. */
  private static String decode(String encoded)
  {
    // Works on a copy of the characters. XOR with the same mask twice gives back the original
    // character.
    char[] chars = encoded.toCharArray();
    for (int idx = 0; idx < chars.length; idx++)
    {
      int mask;
      // The mask depends only on the position modulo 5; for example, index 7 gives 7 % 5 = 2 and
      // mask 49.
      switch (idx % 5)
      {
      case 0:
        mask = 88;
        break;
      case 1:
        mask = 6;
        break;
      case 2:
        mask = 49;
        break;
      case 3:
        mask = 54;
        break;
      default:
        mask = 81;
        break;
      }
      chars[idx] = (char) (chars[idx] ^ mask);
    }
    // Interning makes equal results share one instance; equals comparisons elsewhere do not depend
    // on this.
    return new String(chars).intern();
  }
  
  /**
   * Checks the chain site manager, system manager, security manager and security config, reads two
   * boolean properties, and builds the shared cryptographer. Every failure, including the
   * GWException thrown inside the try, lands in the catch and is rethrown with the STRINGS[37]
   * message, so a caller never sees the more specific message thrown for a missing security
   * config.
   */
  public void init()
  {
    try
    {
      // Reset first so that a repeated init recomputes case sensitivity from the current provider
      // instead of keeping an earlier false.
      this.caseSensitive = true;
      SiteManager siteManager = SiteManager.getInstance();
      if (siteManager == null)
      {
        log.warn(STRINGS[37]);
        throw new GWException(STRINGS[37]);
      }
      if (siteManager.getSystemManager() == null)
      {
        log.warn(STRINGS[34]);
        throw new GWException(STRINGS[37]);
      }
      SiteSecurityManager siteSecurityManager = siteManager.getSiteSecurityManager();
      if (siteSecurityManager == null)
      {
        log.warn(STRINGS[32]);
        throw new GWException(STRINGS[37]);
      }
      SecurityConfig securityConfig = siteSecurityManager.getSecurityConfig();
      if (securityConfig == null)
      {
        log.warn(STRINGS[31]);
        throw new GWException(STRINGS[36]);
      }
      JSONObject properties = securityConfig.getProperties();
      // Absent keys default to false, which disables auto-registration and header cross-checking.
      this.autoCreateUsers = properties.optBoolean(AUTO_CREATE_USERS_PROPERTY, false);
      this.validateIdpUser = properties.optBoolean(VALIDATE_IDP_USER_PROPERTY, false);
      
      WebAdaptorConfig webAdaptorConfig = siteManager.getSystemManager().getWebAdaptorConfig();
      if (webAdaptorConfig == null)
      {
        log.warn(STRINGS[33]);
        throw new GWException(STRINGS[37]);
      }
      String sharedKey = webAdaptorConfig.getSharedKey();
      if (sharedKey == null)
      {
        log.warn(STRINGS[35]);
        throw new GWException(STRINGS[37]);
      }
      // Replaces the key for all instances, not only this one.
      sharedCryptographer = new AESCryptographer(sharedKey);
      
      // Needed because the field initializer ran before setSecurityManager, so the provider is
      // only available here.
      this.identityStoreProvider = (this.securityManager == null ? null : this.securityManager.getIdentityStoreProvider());
      if ((this.identityStoreProvider != null) && (!this.identityStoreProvider.isCaseSensitive())) {
        this.caseSensitive = false;
      }
    }
    catch (Exception e)
    {
      log.warn(STRINGS[37], e);
      throw new GWException(STRINGS[37]);
    }
  }
  
  public AccessTokenValidator getAccessTokenValidator()
  {
    return this.tokenValidator;
  }
  
  public void setAccessTokenValidator(AccessTokenValidator accessTokenValidator)
  {
    this.tokenValidator = accessTokenValidator;
  }
  
  /**
   * A request parameter takes priority over the cookie. isCookieToken records which source was
   * used, because the validator receives it and a bad cookie token is dropped quietly, while a bad
   * parameter token ends in status 498. Every failure path first tries the web adaptor header.
   */
  public AuthenticatedUser extractUserFromRequest(HttpServletRequest req, HttpServletResponse res)
  {
    boolean isCookieToken = false;
    boolean alreadyLoggedOut = false;
    
    String token = GWUtil.getParamIgnoreCase(STRINGS[28], req);
    if (GWUtil.isEmpty(token))
    {
      Cookie tokenCookie = getTokenFromCookie(req);
      if (tokenCookie != null)
      {
        isCookieToken = true;
        token = tokenCookie.getValue();
      }
    }
    AccessToken tokenObj;
    if (GWUtil.isEmpty(token))
    {
      AuthenticatedUser user = checkForWebAdaptorAuthentication(req, res);
      if (user != null) {
        return user;
      }
      return null;
    }
    try
    {
      // Decryption failures are not HttpExceptions, so they reach the generic catch and fall back
      // to the header.
      tokenObj = AccessToken.decrypt(token, this.crypto);
      
      String username = tokenObj.getUsername();
      // When cross-checking is on, a header identity that disagrees with the token user logs the
      // client out. Both cookies are cleared and a 404 is thrown, and alreadyLoggedOut makes both
      // catch blocks rethrow it instead of attempting a header login.
      if (this.validateIdpUser) {
        try
        {
          verifyIdpUser(req, username);
        }
        catch (Exception e)
        {
          alreadyLoggedOut = true;
          deleteAuthCookie(req, res);
          deleteTokenCookie(req, res);
          
          throw new HttpException(404, STRINGS[30], Messages.getString(STRINGS[30]));
        }
      }
      if (this.tokenValidator.validateToken(tokenObj, req, isCookieToken))
      {
        // A token issued for an all-SSL account is refused over plain HTTP with 403. The
        // HttpException catch still gives the header a chance first.
        if ((tokenObj.isSsl()) && (!req.isSecure())) {
          throw new HttpException(403, STRINGS[27]);
        }
        return new AuthenticatedUser(tokenObj);
      }
      // The token was rejected without an exception; if the header gives no user either, control
      // continues to the cookie and parameter handling at the end.
      AuthenticatedUser user = checkForWebAdaptorAuthentication(req, res);
      if (user != null) {
        return user;
      }
    }
    catch (HttpException e)
    {
      if (alreadyLoggedOut) {
        throw e;
      }
      AuthenticatedUser user = checkForWebAdaptorAuthentication(req, res);
      if (user != null) {
        return user;
      }
      GWMacros.throwIfHE(e);
    }
    catch (Exception e)
    {
      if (alreadyLoggedOut) {
        // once the cookies are being removed only unchecked exceptions can occur
        throw (RuntimeException) e;
      }
      AuthenticatedUser user = checkForWebAdaptorAuthentication(req, res);
      if (user != null) {
        return user;
      }
      GWMacros.throwIfHE(e);
    }
    // Reached when the token failed and the catch blocks did not leave the method. A failed cookie
    // token is expired and the request proceeds anonymously, so the browser stops resending it.
    if (isCookieToken)
    {
      deleteTokenCookie(req, res);
      return null;
    }
    AuthenticatedUser user = checkForWebAdaptorAuthentication(req, res);
    if (user != null) {
      return user;
    }
    // A failed parameter token with no header identity is reported as an invalid token rather than
    // treated as anonymous.
    throw new HttpException(INVALID_TOKEN_STATUS, STRINGS[29]);
  }
  
  /**
   * Matches the name exactly, unlike getAuthCookie and getGuestAuthCookie, which ignore case.
   */
  public static Cookie getTokenFromCookie(HttpServletRequest req)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) {
      return null;
    }
    for (Cookie cookie : cookies)
    {
      if (STRINGS[13].equals(cookie.getName())) {
        return cookie;
      }
    }
    return null;
  }
  
  public static void deleteTokenCookie(HttpServletRequest req, HttpServletResponse res)
  {
    Cookie cookie = new Cookie(STRINGS[13], "");
    // Max-age 0 tells the browser to delete the cookie. The browser only replaces a cookie whose
    // path matches, so the context path is used.
    cookie.setPath(req.getContextPath());
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }
  
  public static void deleteAuthCookie(HttpServletRequest req, HttpServletResponse res)
  {
    Cookie cookie = new Cookie(AUTH_COOKIE_NAME, "");
    cookie.setPath("");
    cookie.setMaxAge(0);
    res.addCookie(cookie);
  }
  
  /**
   * Returns null when the header is absent or cannot be decrypted. Otherwise it resolves the user
   * in this order: the enterprise search, a community lookup on the lowercased name, a direct
   * provider lookup, then the security store, then a community lookup on the provider name. If
   * none of these finds a community user, registration or a guest cookie follows.
   */
  public AuthenticatedUser checkForWebAdaptorAuthentication(HttpServletRequest req, HttpServletResponse res)
  {
    String authHeader = req.getHeader(STRINGS[11]);
    if (GWUtil.isEmpty(authHeader)) {
      return null;
    }
    // init throws GWException when the portal configuration is incomplete, and that exception
    // propagates out of this method.
    if (sharedCryptographer == null) {
      init();
    }
    try
    {
      String uPart = null;
      String value = sharedCryptographer.decrypt(authHeader);
      
      // Only the first of at most two parts, the user part, is used; the remainder is ignored.
      String[] parts = value.split("", 2);
      if ((parts != null) && (parts.length >= 1)) {
        uPart = parts[0];
      } else {
        uPart = value;
      }
      if (uPart == null) {
        return null;
      }
      String username = uPart;
      
      // A separator found after position 0 splits the user part into domain and name, which are
      // rebuilt as name, separator, domain. For example, the domain CORP and the name jdoe become
      // jdoe, then the provider's separator, then CORP. A separator at position 0 leaves the name
      // as received.
      int idx = uPart.indexOf("");
      if (idx > 0)
      {
        String domain = uPart.substring(0, idx);
        String uname = uPart.substring(idx + 1);
        if (!GWUtil.isEmpty(domain))
        {
          username = uname + "" + domain;
          if (this.identityStoreProvider != null) {
            username = uname + this.identityStoreProvider.getDomainSeperator() + domain;
          }
        }
      }
      GWUser idpUser = null;
      String communityUsername;
      // The search field lookup uses the raw user part, not the rebuilt name. A hit supplies the
      // community username; otherwise the rebuilt name is used.
      if ((this.identityStoreProvider != null) && (this.identityStoreProvider.isEnterpriseUserStoreProviderConfigured()) && (this.identityStoreProvider.isUserSearchFieldConfigured()))
      {
        idpUser = this.identityStoreProvider.searchUser(uPart);
        if ((idpUser != null) && (idpUser.getUsername() != null)) {
          communityUsername = idpUser.getUsername();
        } else {
          communityUsername = username;
        }
      }
      else
      {
        communityUsername = username;
      }
      GWUser communityUser = this.community.getUser(communityUsername.toLowerCase(), this.caseSensitive);
      if (communityUser != null) {
        return loginExistingUser(communityUser, uPart, req, res);
      }
      if ((idpUser == null) && (this.identityStoreProvider != null) && (this.identityStoreProvider.isEnterpriseUserStoreProviderConfigured())) {
        idpUser = this.identityStoreProvider.getUser(uPart);
      }
      if (idpUser == null) {
        // Falls back to the portal's own security store, keyed by the rebuilt name.
        idpUser = this.securityManager.getSecurityStore().getUser(username);
      }
      if (idpUser != null)
      {
        communityUser = this.community.getUser(idpUser.getUsername(), this.caseSensitive);
        if (communityUser != null) {
          return loginExistingUser(communityUser, uPart, req, res);
        }
        return loginOrRegisterUser(uPart, communityUsername, idpUser, req, res);
      }
      return loginOrRegisterUser(uPart, username, null, req, res);
    }
    catch (SecurityException e) {}catch (UnsupportedEncodingException e) {}
    return null;
  }
  
  public GWSecurityManager getSecurityManager()
  {
    return this.securityManager;
  }
  
  public void setSecurityManager(GWSecurityManager securityManager)
  {
    this.securityManager = securityManager;
  }
  
  public GWCommunity getCommunity()
  {
    return this.community;
  }
  
  public void setCommunity(GWCommunity community)
  {
    this.community = community;
  }
  
  public static Cookie getAuthCookie(HttpServletRequest req)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) {
      return null;
    }
    for (int i = 0; i < cookies.length; i++) {
      if (cookies[i].getName().equalsIgnoreCase(AUTH_COOKIE_NAME)) {
        return cookies[i];
      }
    }
    return null;
  }
  
  public static Cookie getGuestAuthCookie(HttpServletRequest req)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) {
      return null;
    }
    for (int i = 0; i < cookies.length; i++) {
      if (cookies[i].getName().equalsIgnoreCase(GUEST_COOKIE_NAME)) {
        return cookies[i];
      }
    }
    return null;
  }
  
  /**
   * Issues a classic token tied to the referer and to the user's session generation, then stores
   * it in a URL-encoded formatted cookie. It throws ServletException when the database has no such
   * user.
   */
  private void setAuthCookie(HttpServletRequest request, HttpServletResponse response, String username)
    throws ServletException, UnsupportedEncodingException
  {
    GWUser user = this.database.getUser(username);
    if (user == null) {
      throw new ServletException(STRINGS[0] + username + STRINGS[17] + STRINGS[16] + STRINGS[20]);
    }
    GWAccount acct = this.accounts.getAccount(user.getAccountId());
    String referer = getReferer(request);
    AccessToken token = AccessToken.newClassicAccessToken(username, STRINGS[18] + referer, user.getSessionGeneration());
    // The token expiry is 7200 minutes, which is five days, while the cookie itself lives 7200
    // seconds.
    token.setExpiresInMinutes(7200);
    if (acct.isAllSSL()) {
      token.setSsl(true);
    }
    String tokenStr = token.encrypt(this.crypto);
    
    // The account's all-SSL setting drives both the token's SSL flag and the cookie's secure flag.
    boolean agolssl = acct.isAllSSL();
    String value = String.format(AUTH_COOKIE_FORMAT, new Object[] { user
      .getUsername(), user.getAccess(), tokenStr, user.getAccountId(), user.getRole(), Boolean.valueOf(agolssl), user.getCulture() == null ? "" : user.getCulture(), user.getRegion() == null ? "" : user.getRegion(), STRINGS[19] });
    Cookie authCookie = new Cookie(AUTH_COOKIE_NAME, URLEncoder.encode(value, STRINGS[5]));
    authCookie.setMaxAge(COOKIE_MAX_AGE);
    authCookie.setSecure(agolssl);
    authCookie.setPath("");
    authCookie.setDomain(getCookieDomain(request));
    response.addCookie(authCookie);
    // Failures while clearing the token cookie are ignored so that the login still completes and
    // updateUserLastLogin still runs.
    try
    {
      if (getGuestAuthCookie(request) != null) {
        deleteTokenCookie(request, response);
      }
    }
    catch (Exception ignored) {}
    this.community.updateUserLastLogin(username);
  }
  
  /**
   * Marks a client recognised by the header but not registered. The cookie is never secure, and an
   * existing auth cookie causes the token cookie to be expired.
   */
  private void setGuestCookie(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, UnsupportedEncodingException
  {
    String value = String.format(GUEST_COOKIE_FORMAT, new Object[] { STRINGS[12] });
    Cookie guestCookie = new Cookie(GUEST_COOKIE_NAME, URLEncoder.encode(value, STRINGS[5]));
    guestCookie.setMaxAge(COOKIE_MAX_AGE);
    guestCookie.setSecure(false);
    guestCookie.setPath("");
    guestCookie.setDomain(getCookieDomain(request));
    response.addCookie(guestCookie);
    if (getAuthCookie(request) != null) {
      deleteTokenCookie(request, response);
    }
  }
  
  /**
   * When the header STRINGS[14] is present, the domain is the host of the URL in STRINGS[15],
   * falling back to the server name when that URL is malformed or its host is empty. Without that
   * header, the machine's canonical host name in upper case is used, or the server name if it
   * cannot be resolved.
   */
  private static String getCookieDomain(HttpServletRequest request)
  {
    if (request.getHeader(STRINGS[14]) != null)
    {
      String origin = request.getHeader(STRINGS[15]);
      try
      {
        String domain = new URL(origin).getHost();
        if (!GWUtil.isEmpty(domain)) {
          return domain;
        }
      }
      catch (MalformedURLException ignored) {}
      return request.getServerName();
    }
    try
    {
      return InetAddress.getLocalHost().getCanonicalHostName().toUpperCase();
    }
    catch (UnknownHostException e) {}
    return request.getServerName();
  }
  
  /**
   * Uses the same header pair as getCookieDomain and returns the STRINGS[15] value unparsed;
   * otherwise it returns the request's base URL.
   */
  public static String getReferer(HttpServletRequest req)
  {
    String referer = "";
    if (req.getHeader(STRINGS[14]) != null) {
      return req.getHeader(STRINGS[15]);
    }
    return GWUtil.getBaseUrl(req);
  }
  
  /**
   * Refuses the login with 403 when the license does not allow it. It returns null after a warning
   * for a user whose provider is not one of the two accepted values, and otherwise writes the auth
   * cookie only when it is missing or names another user.
   */
  private AuthenticatedUser loginExistingUser(GWUser user, String enterpriseUserName, HttpServletRequest req, HttpServletResponse res)
  {
    if (!this.licenseManager.canAccountLogin(user)) {
      throw new HttpException(403, STRINGS[6], Messages.getString(STRINGS[6]));
    }
    if ((!user.getProvider().equals(LOCAL_PROVIDER)) && (!user.getProvider().equals(""))) {
      log.warn(STRINGS[3] + user.getUsername());
      return null;
    }
    // Group membership is refreshed on every login except for the provider named by STRINGS[10].
    if ((user.getProvider() != null) && (!user.getProvider().equalsIgnoreCase(STRINGS[10])) && (this.identityStoreProvider != null) && (this.identityStoreProvider.isGroupsProviderConfigured())) {
      this.identityStoreProvider.refreshUserMembership(user);
    }
    if (isUserStale(user))
    {
      log.debug(STRINGS[0] + user.getUsername() + STRINGS[4] + STRINGS[8]);
      GWUser idpUser;
      // The enterprise store is searched first and then queried directly with the header name.
      // Without an enterprise store, the security store is asked for the community name. Only the
      // full name and email are copied before the record is saved.
      if ((this.identityStoreProvider != null) && (this.identityStoreProvider.isEnterpriseUserStoreProviderConfigured()))
      {
        idpUser = this.identityStoreProvider.searchUser(enterpriseUserName);
        if (idpUser == null)
        {
          idpUser = this.identityStoreProvider.getUser(enterpriseUserName);
        }
      }
      else
      {
        idpUser = this.securityManager.getSecurityStore().getUser(user.getUsername());
      }
      if (idpUser != null)
      {
        user.setFullName(idpUser.getFullName());
        user.setEmail(idpUser.getEmail());
        this.community.updateUser(user);
      }
    }
    Cookie authCookie = getAuthCookie(req);
    if (authCookie == null) {
      try
      {
        setAuthCookie(req, res, user.getUsername());
      }
      catch (Exception e)
      {
        log.warn(STRINGS[2] + user.getUsername(), e);
        GWMacros.throwIfHE(e);
      }
    } else {
      try
      {
        // Only UnsupportedEncodingException is caught here, so other failures while parsing the
        // cookie JSON propagate to the caller.
        com.esri.gw.util.json.JSONObject jCookie = new com.esri.gw.util.json.JSONObject(
          URLDecoder.decode(authCookie.getValue(), 
          STRINGS[5]));
        String cookieUsername = jCookie.getString(STRINGS[1]);
        // The comparison ignores case, so a cookie whose username differs only in case is kept.
        if (!user.getUsername().equalsIgnoreCase(cookieUsername)) {
          try
          {
            setAuthCookie(req, res, user.getUsername());
          }
          catch (Exception e)
          {
            log.warn(STRINGS[2] + user.getUsername(), e);
            GWMacros.throwIfHE(e);
          }
        }
      }
      catch (UnsupportedEncodingException uee)
      {
        log.warn(STRINGS[7], uee);
      }
    }
    AuthenticatedUser au = new AuthenticatedUser(user.getUsername(), false);
    au.setAuthTier(STRINGS[9]);
    return au;
  }
  
  /**
   * Without auto-creation, the client gets a guest cookie and an anonymous null result. Otherwise
   * a user is built, checked for a name clash, checked against the license, registered in the
   * security store and then the community, given group membership, and logged in with an auth
   * cookie.
   */
  private AuthenticatedUser loginOrRegisterUser(String enterpriseUserName, String username, GWUser idpUser, HttpServletRequest req, HttpServletResponse res) {
    if (!this.autoCreateUsers) {
      try
      {
        
        setGuestCookie(req, res);
        return null;
      }
      catch (Exception e)
      {
        log.warn(STRINGS[24], e);
        throw new GWException(STRINGS[22]);
      }
    }
    GWUser newUser;
    
    if (idpUser == null)
    {
      // Name length limits come from the identity store; without a provider, no length check is
      // made.
      if ((this.identityStoreProvider != null) && (!GWUtil.isValidUserGivenName(username, this.identityStoreProvider.getMinUsernameChars(), this.identityStoreProvider.getMaxUsernamechars()))) {
        throw new HttpException(STRINGS[26], Messages.getString(STRINGS[26]));
      }
      newUser = new GWUser();
      newUser.setUsername(username);
      newUser.setFullName(username);
      newUser.setEmail("");
    }
    else
    {
      // The object returned by the identity store is changed in place and registered.
      newUser = idpUser;
    }
    newUser.setIdpUsername(enterpriseUserName);
    newUser.setPassword("");
    newUser.setDisabled(false);
    newUser.setAccountId(this.defaultAccountId);
    newUser.setPreferredView(STRINGS[23]);
    newUser.setProvider("");
    newUser.setOrganization(null);
    // Multiplication is done in long arithmetic: 2048 * 1024 * 1024 = 2,147,483,648 bytes, which
    // is above Integer.MAX_VALUE.
    newUser.setStorageQuota(this.storageQuota * 1024L * 1024L);
    newUser.setCreated(new Date(System.currentTimeMillis()));
    newUser.setRole(GWUserRole.account_user);
    newUser.setSecurityQuestionIdx(-1);
    newUser.setAccess(GWUserAccess.Public);
    // This check runs before the license check, so a name clash reports STRINGS[26] even when the
    // license would also refuse.
    if (this.community.doesUserExist(newUser.getUsername(), false)) {
      throw new HttpException(STRINGS[26], Messages.getString(STRINGS[26]));
    }
    if (this.licenseManager != null) {
      if (!this.licenseManager.canCreateNewAccount(newUser)) {
        throw new HttpException(
          403, 
          STRINGS[25], 
          Messages.getString(STRINGS[25]));
      }
    }
    // A null result from the security store is reported the same way as a name clash.
    GWUser registeredUser = this.securityManager.getSecurityStore().registerUser(newUser);
    if (registeredUser == null) {
      throw new HttpException(STRINGS[26], Messages.getString(STRINGS[26]));
    }
    this.community.createUser(registeredUser);
    if ((this.identityStoreProvider != null) && (this.identityStoreProvider.isGroupsProviderConfigured())) {
      this.identityStoreProvider.refreshUserMembership(registeredUser);
    }
    try
    {
      setAuthCookie(req, res, registeredUser.getUsername());
    }
    catch (Exception e)
    {
      log.warn(STRINGS[2] + registeredUser.getUsername(), e);
      GWMacros.throwIfHE(e);
    }
    AuthenticatedUser au = new AuthenticatedUser(registeredUser.getUsername(), false);
    au.setAuthTier(STRINGS[9]);
    return au;
  }
  
  private boolean isUserStale(GWUser user)
  {
    // For example, with 7200 seconds a record modified more than 7,200,000 ms ago counts as stale.
    return user.getModified().getTime() < System.currentTimeMillis() - 1000L * this.userRefreshSeconds;
  }
  
  /**
   * Returns normally when the header is absent or names the same user as the token, and throws
   * otherwise. It parses the header the same way as checkForWebAdaptorAuthentication, so changes
   * to that parsing must be made in both places.
   */
  private void verifyIdpUser(HttpServletRequest request, String tokenusername)
    throws Exception
  {
    String authHeader = request.getHeader(STRINGS[11]);
    if (GWUtil.isEmpty(authHeader)) {
      return;
    }
    if (sharedCryptographer == null) {
      init();
    }
    String value = sharedCryptographer.decrypt(authHeader);
    String uPart = value;
    
    String[] parts = value.split("", 2);
    if ((parts != null) && (parts.length >= 1)) {
      uPart = parts[0];
    }
    // An empty user part counts as a mismatch, not as an absent header.
    if (GWUtil.isEmpty(uPart)) {
      throw new Exception(STRINGS[21]);
    }
    String username = uPart;
    
    int idx = uPart.indexOf("");
    if (idx > 0)
    {
      String domain = uPart.substring(0, idx);
      String uname = uPart.substring(idx + 1);
      if (!GWUtil.isEmpty(domain))
      {
        username = uname + "" + domain;
        if (this.identityStoreProvider != null) {
          username = uname + this.identityStoreProvider.getDomainSeperator() + domain;
        }
      }
    }
    // Both names are lowercased only when the provider is case-insensitive.
    if (!this.caseSensitive)
    {
      tokenusername = tokenusername.toLowerCase();
      username = username.toLowerCase();
    }
    if (tokenusername.equals(username)) {
      return;
    }
    GWUser idpUser = null;
    // A different rebuilt name is still accepted when the enterprise store maps the raw user part
    // to the token's user.
    if ((this.identityStoreProvider != null) && (this.identityStoreProvider.isEnterpriseUserStoreProviderConfigured()))
    {
      idpUser = this.identityStoreProvider.searchUser(uPart);
      if (idpUser == null) {
        idpUser = this.identityStoreProvider.getUser(uPart);
      }
      if ((idpUser != null) && (this.caseSensitive ? tokenusername.equals(idpUser.getUsername()) : tokenusername.equalsIgnoreCase(idpUser.getUsername()))) {
        return;
      }
    }
    throw new Exception(STRINGS[21]);
  }
  
  public long getStorageQuota()
  {
    // Quota in megabytes, not bytes.
    return this.storageQuota;
  }
  
  public void setStorageQuota(long storageQuota)
  {
    this.storageQuota = storageQuota;
  }
  
  public String getDefaultAccountId()
  {
    return this.defaultAccountId;
  }
  
  public void setDefaultAccountId(String defaultAccountId)
  {
    this.defaultAccountId = defaultAccountId;
  }
  
  public GWAccounts getAccounts()
  {
    return this.accounts;
  }
  
  public void setAccounts(GWAccounts accounts)
  {
    this.accounts = accounts;
  }
  
  public PortalLicenseManager getLicenseManager()
  {
    return this.licenseManager;
  }
  
  public void setLicenseManager(PortalLicenseManager licenseManager)
  {
    this.licenseManager = licenseManager;
  }
  
  public GWDatabase getDatabase()
  {
    return this.database;
  }
  
  public void setDatabase(GWDatabase database)
  {
    this.database = database;
  }
  
  public AESCryptographer getCrypto()
  {
    // Must be set before tokens are read or written; extractUserFromRequest and setAuthCookie use
    // it without a null check.
    return this.crypto;
  }
  
  public void setCrypto(AESCryptographer crypto)
  {
    this.crypto = crypto;
  }
}
