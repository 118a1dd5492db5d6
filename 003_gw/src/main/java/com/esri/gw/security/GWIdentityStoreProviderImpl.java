/*
 * Connects the local user and group database with an enterprise user store of type LDAP or
 * Windows. init reads the site security configuration, schedules a periodic membership refresh and
 * reads the username rules, then calls updateIdentityStore to build, test and initialize a
 * UserStore. getUser, searchUser and validateUser query that store, and isUserInGroup asks a
 * RoleStore that is created on first use. The refresh methods compare local group membership with
 * the role store's answers, add or remove users in the database, and queue each changed group in
 * relationSearch. database and relationSearch must be set through their setters before any refresh
 * runs, and getUser and searchUser return null until init has set configured.
 */
package com.esri.gw.security;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;
import com.esri.arcgis.discovery.admin.security.util.DCInfo;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.util.HashUtil;
import com.esri.gw.GWException;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.util.GWUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Identity store provider class for ArcGIS Portal.
 */
public class GWIdentityStoreProviderImpl extends GWIdentityStoreProvider {
    /**
     * Taken from the security config in init. When it is null, init returns before
     * updateIdentityStore, so configured stays false and the lookup methods return null.
     */
    IdentityStoreConfig userStoreConfig = null; 
    /**
     * Its presence and type decide whether init schedules the refresh task; isUserInGroup builds
     * the role store from the live security config, not from this field.
     */
    IdentityStoreConfig groupStoreConfig = null;
    /**
     * Set by updateIdentityStore and read by normalizeUsername, where only the WINDOWS type causes
     * names to be rewritten.
     */
    IdentityStoreType userStoreType = null;
    /**
     * Required for both store types; an empty value makes updateIdentityStore return with the
     * store left unconfigured.
     */
    String searchBase = null;
    /**
     * Required for both store types, and trimmed only on the WINDOWS path.
     */
    String bindDn = null;
    /**
     * Read only for LDAP stores and trimmed; Windows stores take their URL from buildDcProperties
     * instead.
     */
    String ldapUrl = null;
    String usernameAttribute = null;
    String unusedStringA = null;
    String unusedStringB = null;
    
    /**
     * Becomes true only after decrypt, testConnection and initialize have all succeeded; while it
     * is false, getUser and searchUser call updateIdentityStore again on each call.
     */
    boolean initialized = false;
    /**
     * Reset to false at the start of every updateIdentityStore call, then set to true once the
     * required properties are present and a store object exists, even if the connection test that
     * follows fails.
     */
    boolean enterpriseUserStoreConfigured = false;
    UserStore userStore = null;
    /**
     * Placed between the two parts of a rebuilt username in getUser and searchUser; it stays empty
     * unless the user store properties supply a value.
     */
    private String domainSeparator = "";
    /**
     * Defaults of 2 and 25 characters, which init overrides from the user store properties when
     * they parse as integers.
     */
    private int minUsernameChars = 2;
    private int maxUsernameChars = 25;
    /**
     * Reset to true by every init; it turns false only when the trimmed, lower-cased match-case
     * property equals one fixed value.
     */
    boolean caseSensitive = true;
    /**
     * searchUser returns null while this is false, and isUserInGroup uses it to choose between the
     * local name and the IdP name.
     */
    boolean userSearchFieldConfigured = false;
    /**
     * Null until the first isUserInGroup call, which creates it; init sets it back to null when a
     * group store is configured, so the next check builds a new one.
     */
    RoleStore roleStore = null;
    /**
     * Injected through setDatabase; the refresh methods use it without checking, so it must be set
     * before they run.
     */
    GWDatabase database = null;
    GWGroupSearch groupSearch = null;
    GWRelationSearch relationSearch = null;
    
    /**
     * Refresh schedule defaults, which init overrides from the group store properties when those
     * keys are present.
     */
    int membershipRefreshIntervalHours = DEFAULT_MEMBERSHIP_REFRESH_INTERVAL_HOURS;
    String membershipRefreshStartTime = DEFAULT_MEMBERSHIP_REFRESH_START_TIME;
    boolean membershipRefreshEnabled  = true;
    
    /**
     * Cached by init; before init has run, isAutomaticAccountCreationEnabled sees null and returns
     * false.
     */
    SecurityConfig securityConfig = null;
    
    /**
     * Keyed by local username and holding epoch milliseconds; refreshUserMembership(GWUser) skips
     * a user whose last refresh was less than one hour ago.
     */
    private Map<String, Long> userRefreshTimes = new HashMap<String, Long>();  //timestamp of last refresh of user groups
    /**
     * Holds the hash from hashGroupNames of the user's enterprise groups at the last refresh; an
     * equal hash on the next call means nothing changed.
     */
    private Map<String, String> userGroupsHashes = new HashMap<String, String>(); //hashes of enterprise identity store groups
    /**
     * Written only by refreshUserMembership(String[]), keyed by the current searchBase value.
     */
    private Map<String, Long> searchBaseRefreshTimes = new HashMap<String, Long>();
    /**
     * Written by refreshGroupMembership, keyed by each group title exactly as it was passed in.
     */
    private Map<String, Long> groupRefreshTimes = new HashMap<String, Long>();
    /**
     * Runs the MembershipRefreshTask that init schedules.
     */
    private AsyncExecutor executor = new AsyncExecutor();
    
    /**
     * Every user built by getUser gets this account id, and refreshGroupMembership loads the users
     * of this same account.
     */
    public static final String DEFAULT_ACCOUNT_ID = "0123456789ABCDEF";
    /**
     * Property key that isAutomaticAccountCreationEnabled looks up with optBoolean in the security
     * config properties.
     */
    public static final String ENABLE_AUTOMATIC_ACCOUNT_CREATION = "";
    /**
     * Default start time, which init splits into an hour and a minute when it schedules the
     * refresh.
     */
    public static final String DEFAULT_MEMBERSHIP_REFRESH_START_TIME = "";
    /**
     * Default refresh interval of 24 hours, which init converts to 86,400,000 ms for the schedule.
     */
    public static final int DEFAULT_MEMBERSHIP_REFRESH_INTERVAL_HOURS = 24;

    // encoded message and property strings, decoded at class load
    private static final String[] STRINGS = {
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask(""))
    };

    /**
     * Read once from AdminProperties when the class loads, using decoded key names;
     * buildDcProperties uses the username attribute and the users class filter to build the
     * Windows store settings.
     */
    public static final String dcUsernameAttribute =  AdminProperties.get(decode(unmask("")));
    public static final String dcUsersClassFilter = AdminProperties.get(decode(unmask("")));

    /**
     * Directory attribute names for the role side, loaded from AdminProperties in the same way
     * when the class loads.
     */
    public static final String dcRolenameAttribute =  AdminProperties.get(decode(unmask("")));
    public static final String dcGroupsClassFilter = AdminProperties.get(decode(unmask("")));

    public static final String dcMemberAttrInRoles =  AdminProperties.get(decode(unmask("")));
    public static final String dcMemberOfAttrInRoles =  AdminProperties.get(decode(unmask("")));
    public static final String dcMemberOfAttrInUsers =  AdminProperties.get(decode(unmask("")));

    private static final Log LOG = LogFactory.getLog(GWIdentityStoreProviderImpl.class);

    /**
     * Constructor
     */
    public GWIdentityStoreProviderImpl() {
        
    }

    /**
     * Initializes the provider.
     */
    public void init() {
        // Any exception in the config chain or in property parsing is logged, and init returns
        // without calling updateIdentityStore, so configured stays false.
        try {
            caseSensitive = true;
            SiteManager siteManager = SiteManager.getInstance();
            // Each missing link in the chain from site manager to security config throws a
            // GWException, which the outer catch logs.
            if(siteManager == null) {
                LOG.error(STRINGS[56]);
                throw new GWException(STRINGS[43]);
            }
            SiteSecurityManager siteSecurityManager = siteManager.getSiteSecurityManager();
            if(siteSecurityManager == null) {
                LOG.error(STRINGS[46]);
                throw new GWException(STRINGS[43]);
            }
            securityConfig = siteSecurityManager.getSecurityConfig();
            if(securityConfig == null) {
                LOG.error(STRINGS[38]);
                throw new GWException(STRINGS[56]);
            }
            
            userStoreConfig = securityConfig.getUserStoreConfig();
            if(userStoreConfig == null) {
                LOG.info(STRINGS[39]);
                return;
            }
            groupStoreConfig = securityConfig.getGroupStoreConfig();
            if(groupStoreConfig != null) {
                // Clears the cached role store, so the next isUserInGroup builds it again from the
                // current group store configuration.
                roleStore = null;

                //membership refresh parameters if configured
                Map<String, String> properties = groupStoreConfig.getAllProperties();
                
                if(properties != null) {
                    if(properties.containsKey(STRINGS[44])) {
                        //membership refresh interval specified
                        membershipRefreshIntervalHours = Integer.parseInt(properties.get(STRINGS[44]));
                    }
                    if(properties.containsKey(STRINGS[49])) {
                        membershipRefreshStartTime = properties.get(STRINGS[49]);
                    }
                    if(properties.containsKey(STRINGS[53])) {
                        // Boolean.parseBoolean returns true only for "true" in any letter case;
                        // every other value disables refresh.
                        membershipRefreshEnabled = Boolean.parseBoolean(properties.get(STRINGS[53]));               
                    }
                    LOG.info(STRINGS[54] + (membershipRefreshEnabled ? STRINGS[42] : STRINGS[57]));

                    // The refresh is scheduled only for LDAP or WINDOWS group stores, and only
                    // when the group store returned a property map.
                    if(groupStoreConfig.getType() == IdentityStoreType.LDAP || groupStoreConfig.getType() == IdentityStoreType.WINDOWS){
                        //compute the first time to start membership refresh thread
                        int startHour   = Integer.parseInt(membershipRefreshStartTime.split("")[0]);
                        int startMinute = Integer.parseInt(membershipRefreshStartTime.split("")[1]);
                        
                        // Converts hours to milliseconds, for example 6 hours becomes 21,600,000
                        // ms.
                        long refreshInterval = TimeUnit.MILLISECONDS.convert(membershipRefreshIntervalHours, TimeUnit.HOURS);
                        Calendar currentCalendar = Calendar.getInstance();
                        long currentTime = currentCalendar.getTimeInMillis();
                        currentCalendar.set(Calendar.HOUR_OF_DAY, startHour);
                        currentCalendar.set(Calendar.MINUTE, startMinute);
                        currentCalendar.set(Calendar.SECOND, 0);
                        currentCalendar.set(Calendar.MILLISECOND, 0);
                        long startTime = currentCalendar.getTimeInMillis();
                        // Moves the start forward by whole intervals until it lies in the future.
                        // For a 02:00 start, a 6 hour interval and a current time of 14:30, the
                        // start goes 02:00, 08:00, 14:00 and then 20:00. With a 24 hour interval
                        // the first run is 02:00 the next day.
                        while (startTime <= currentTime) {
                            startTime += refreshInterval;
                        }
                        Date initialDate = new Date(startTime);
                        // Measured against a new clock reading, so the delay is slightly shorter
                        // than startTime minus currentTime.
                        long delay = initialDate.getTime() - System.currentTimeMillis();                    
                        // The first run comes after the delay, and later runs follow every
                        // refreshInterval; each run pages through the account's users.
                        executor.scheduleAtFixedRate(new MembershipRefreshTask(), delay, refreshInterval, TimeUnit.MILLISECONDS);
                        LOG.info(STRINGS[41] + initialDate + STRINGS[52] + membershipRefreshIntervalHours + "");
                    }
                }
            }
            
            // A null property map throws here, and the outer catch ends init.
            Map<String, String> userProperties = userStoreConfig.getAllProperties();
            if (!GWUtil.isEmpty(userProperties.get(STRINGS[47]))) {
                this.domainSeparator = userProperties.get(STRINGS[47]);
            }
            // The maximum is read only inside this branch, so a maximum set without a minimum is
            // ignored.
            if (!GWUtil.isEmpty(userProperties.get(STRINGS[55]))) {
                // A value that fails to parse is logged at debug level and the earlier value is
                // kept.
                try {
                    this.minUsernameChars = Integer.valueOf(userProperties.get(STRINGS[55]));
                } catch (Exception e) {
                    LOG.debug(STRINGS[48], e);
                }
                try {
                    this.maxUsernameChars = Integer.valueOf(userProperties.get(STRINGS[51]));
                } catch (Exception e) {
                    LOG.debug(STRINGS[50], e);
                }
            }
            
            // The value is trimmed and lower-cased before it is compared, so " FALSE " and "false"
            // are treated the same.
            String sMatchCase = userProperties.get(STRINGS[45]);
            if(!GWUtil.isEmpty(sMatchCase)) {
                sMatchCase = sMatchCase.trim().toLowerCase();
                if(sMatchCase.equals(STRINGS[40])) {
                    this.caseSensitive = false;
                }
            }
        } catch (Exception e) {
            LOG.error(STRINGS[43], e);
            return;
        }
        // Reached only when the try block finishes normally; configured becomes true even if
        // updateIdentityStore could not connect.
        updateIdentityStore();
        this.configured = true;
    }

    /**
     * Updates the enterprise user store information.
     */
    public void updateIdentityStore() {
        try {
            // If reading the type fails, for example when userStoreConfig is null, the method
            // returns before the flags below are reset, so they keep their earlier values.
            this.userStoreType = userStoreConfig.getType(); 
        } catch (Exception e) {
            LOG.info(STRINGS[27]);
            return;
        }
        // Cleared up front, so every early return below leaves the store reported as unconfigured.
        this.enterpriseUserStoreConfigured = false;
        this.userSearchFieldConfigured = false;
        Map<String, String> props = null;
        props = userStoreConfig.getAllProperties();
        // Adds a fixed entry to the property map before that map reaches the store.
        props.put(STRINGS[22], STRINGS[13]);
        try {
            switch (userStoreType){
            // LDAP needs a URL, a username attribute, a search base and a bind DN; if any is
            // empty, a warning is logged and the method returns.
            case LDAP:
                this.ldapUrl = props.get(STRINGS[15]);
                if(GWUtil.isEmpty(this.ldapUrl)) {
                    LOG.warn(STRINGS[28]);
                    return; // we cannot do anything with empty user store url
                }
                this.ldapUrl = ldapUrl.trim();
                this.usernameAttribute = props.get(STRINGS[12]);
                if (GWUtil.isEmpty(this.usernameAttribute)) {
                    LOG.warn(STRINGS[21]);
                    return;
                }
                this.searchBase = props.get(STRINGS[19]);
                if (GWUtil.isEmpty(this.searchBase)) {
                    LOG.warn(STRINGS[20]);
                    return; // we cannot do much with empty search base
                }
                this.searchBase = this.searchBase.trim();
                this.bindDn = props.get(STRINGS[23]);
                if (GWUtil.isEmpty(this.bindDn)) {
                    LOG.warn(STRINGS[29]);
                    return;
                }                    
                // A non-empty user search field property enables searchUser and changes which name
                // isUserInGroup uses.
                if (!GWUtil.isEmpty(props.get(STRINGS[24]))) {
                    this.userSearchFieldConfigured = true;
                }
                this.userStore = new LdapIdentityStore();                    
                this.enterpriseUserStoreConfigured = true;
                break;
            // Windows needs only a search base and a bind DN, because buildDcProperties supplies
            // the URL and the username attribute.
            case WINDOWS:
                this.searchBase = props.get(STRINGS[19]);
                if (GWUtil.isEmpty(this.searchBase)) {
                    LOG.warn(STRINGS[20]);
                    return; // we cannot do much with empty search base
                }
                this.bindDn = props.get(STRINGS[23]);
                if (GWUtil.isEmpty(this.bindDn)) {
                    LOG.warn(STRINGS[29]);
                    return;
                }
                this.bindDn = this.bindDn.trim();
                if (!GWUtil.isEmpty(props.get(STRINGS[24]))) {
                    this.userSearchFieldConfigured = true;
                }

                // configured properties take precedence over the domain controller defaults
                Map<String, String> dcProps = buildDcProperties();
                dcProps.putAll(props);
                props = dcProps;
                this.userStore = new ActiveDirectoryIdentityStore();                    
                this.enterpriseUserStoreConfigured = true;
                break;
            default: // unsupported user store type
                this.enterpriseUserStoreConfigured = false;
                LOG.warn(STRINGS[26]);
                return;
            }

            if (this.userStore == null) {
                LOG.warn(STRINGS[25]);
                return;
            }
            
            // Properties are decrypted first and then used for both the connection test and
            // initialization. A failed test throws, which leaves initialized false while
            // enterpriseUserStoreConfigured stays true, so later calls try again.
            Map decryptedProps = this.userStore.decrypt(props);
            this.userStore.testConnection(decryptedProps);
            this.userStore.initialize(decryptedProps);
            this.initialized = true;
        } catch (Exception e) {
            LOG.warn(STRINGS[25], e);
        }
    }

    /**
     * Gets a configured user from the enterprise user store.
     * @param username the user name
     * @return the user object
     */
    @Override
    public GWUser getUser(String username) {
        // Returns null until init has completed and an enterprise store has been recognized.
        if(!this.configured || !this.enterpriseUserStoreConfigured) {
            return null;
        }
        if (!this.initialized) {
            updateIdentityStore();
        }
        // The normalized name is used for the store lookup and is kept as the IdP username below.
        username=normalizeUsername(username);
        try {
            if (this.userStore == null) {
                return null;
            }
            // If the lookup throws, or returns null so that getFullname fails, the catch logs the
            // error and the method returns null.
            User user = this.userStore.getUser(username);
            GWUser gwUser = new GWUser();
            String theName = username;
            String uName,dName;
            int i;
            if((i=theName.indexOf(""))>0) {                
                dName=theName.substring(0, i);
                uName=theName.substring(i+1);
                if(!GWUtil.isEmpty(dName)) {
                    uName+=domainSeparator+dName;
                }
                theName=uName;
            }
            // The display username may differ from the IdP username stored below, which is the
            // name that isUserInGroup prefers for role checks.
            gwUser.setUsername(theName);
            String fullName = user.getFullname();
            // Falls back to the username when the full name is empty, and to an empty string when
            // the email is empty.
            gwUser.setFullName(GWUtil.isEmpty(fullName)?theName:fullName);
            String email = user.getEmail();
            gwUser.setEmail(GWUtil.isEmpty(email)?"":email);
            // Every enterprise user gets the default account, the enterprise provider name, the
            // account_user role and a fixed preferred view.
            gwUser.setAccountId(GWIdentityStoreProviderImpl.DEFAULT_ACCOUNT_ID);
            gwUser.setIdpUsername(username);
            gwUser.setProvider(STRINGS[18]);            
            gwUser.setRole(GWUserRole.account_user);
            gwUser.setPreferredView(STRINGS[17]);
            return gwUser;
        } catch (Exception e) {
            LOG.warn(STRINGS[9], e);
        }
        return null;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    
    @Override
    public String getDomainSeperator(){
        return this.domainSeparator;
    }
    
    public void setDomainSeperator(String domainSeperator){
        this.domainSeparator = domainSeperator;
    }
    
    private static Map<String, String> buildDcProperties() throws Exception {
        // Reads a system property and requires its lower-cased value to contain a fixed marker.
        // Otherwise it throws UnsupportedOperationException, which the catch in
        // updateIdentityStore logs as a warning.
        if (!(System.getProperty(STRINGS[14]).toLowerCase()).contains(STRINGS[10])) {
            throw new UnsupportedOperationException(STRINGS[16]);
        }
        // DCUtil is initialized with the same fixed value that updateIdentityStore puts into the
        // property map, and then supplies the domain controller's LDAP URL.
        DCUtil.initialize(STRINGS[13]);
        DCInfo dcInfo = DCUtil.getDCInfo();
        // The URL is built from the controller URL, a fixed separator and the users class filter.
        // It is stored under the same key the LDAP path reads its URL from, and the username
        // attribute is stored under the LDAP attribute key.
        String usersSearchFilter = dcInfo.ldapURL + STRINGS[11] + dcUsersClassFilter;
        Map<String, String> map = new HashMap<String, String>();
        map.put(STRINGS[15], usersSearchFilter);
        map.put(STRINGS[12], dcUsernameAttribute);
       
        return map;
    }

    @Override
    public GWUser searchUser(String searchFieldValue) {
        if(!this.configured || !this.enterpriseUserStoreConfigured) {
            return null;
        }
        
        if (!this.initialized) {
            updateIdentityStore();
        }
        
        // Returns null unless a user search field was configured during updateIdentityStore.
        if(!userSearchFieldConfigured) {
            return null;
        }
        
        try {
            if (this.userStore == null) {
                return null;
            }
            // Unlike getUser, this takes the username from the store's result, not from the input.
            // It sets only name, full name and email, with no account, provider or role.
            User user = this.userStore.searchUser(searchFieldValue);
            GWUser gwUser = new GWUser();
            String theName = user.getUsername();
            String uName,dName;
            int i;
            if((i=theName.indexOf(""))>0) {                
                dName=theName.substring(0, i);
                uName=theName.substring(i+1);
                if(!GWUtil.isEmpty(dName)) {
                    uName+=domainSeparator+dName;
                }
                theName=uName;
            }
            gwUser.setUsername(theName);
            String fullName = user.getFullname();
            gwUser.setFullName(GWUtil.isEmpty(fullName)?theName:fullName);
            String email = user.getEmail();
            gwUser.setEmail(GWUtil.isEmpty(email)?"":email);
            return gwUser;
        } catch (Exception e) {
            // Failures are logged and rethrown as GWException, whereas getUser returns null.
            LOG.warn(STRINGS[9], e);
            throw new GWException(STRINGS[9]);
        }
    }

    @Override
    public int getMinUsernameChars() {
        return this.minUsernameChars;
    }

    public void setMinUsernamechars(int minUsernameChars) {
        this.minUsernameChars = minUsernameChars;
    }

    @Override
    public int getMaxUsernamechars() {
        return this.maxUsernameChars;
    }

    public void setMaxUsernamechars(int maxUsernameChars) {
        this.maxUsernameChars = maxUsernameChars;
    }

    @Override
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Filled by diffGroups, which always sets both lists to non-null ArrayLists.
     */
    public class GroupsDiffResult {
        public List<GWGroup> adds = null;  //groups that user should be a member of but not already
        public List<GWGroup> removes = null; //groups that user current is a member of, but should not be
    }
    
    public boolean isUserInGroup(GWUser user, GWGroup gwGroup) {
        try {            
            // An owner counts as a member at once, without any role store lookup.
            if(isGroupOwner(user, gwGroup)) {
                return true;
            }
            
            //role store is created lazily on first use
            if (this.roleStore == null) {
                // If no group store is configured, roleStore stays null; the isUserInRole calls
                // below then fail inside their own catch blocks and the result is false.
                SiteManager siteManager = SiteManager.getInstance();
                SiteSecurityManager siteSecurityManager = siteManager.getSiteSecurityManager();
                SecurityConfig securityConfig = siteSecurityManager.getSecurityConfig();
                if(securityConfig != null && securityConfig.getGroupStoreConfig() != null) {
                    this.roleStore = IdentityStoreFactory.getRoleStore(securityConfig.getGroupStoreConfig());
                }
            }

            // Prefers the provider group name and falls back to the title when it is null.
            String groupName = gwGroup.getProviderGroupName() != null ? gwGroup.getProviderGroupName() : gwGroup.getTitle();
            // With a search field configured, the local username is used; otherwise the IdP
            // username is used when it is present, with the local username as the fallback.
            String userName = isUserSearchFieldConfigured() ? user.getUsername() : (user.getIdpUsername() != null ? user.getIdpUsername() : user.getUsername());
            
            boolean inRole = false;
            long start = System.currentTimeMillis();            

            //check the domain-qualified username first; if not found, check using the base username only
            String originalUsername = userName;
            // A domain-qualified name is tried as it is first. Each lookup has its own catch, so a
            // store error counts as not in the role and the next form is still tried.
            if(containsDomain(userName)) {
                try {
                    inRole = this.roleStore.isUserInRole(originalUsername, groupName);
                } catch (Exception e) {
                    LOG.debug(STRINGS[3] + originalUsername + STRINGS[2] + groupName + STRINGS[0] + e.getLocalizedMessage());
                }
            }

            if(!inRole){            
                if (userName.contains("")) {
                    // Keeps the text before the last '@', so jdoe@corp becomes jdoe, and runs the
                    // role check again with that name.
                    userName = userName.substring(0, userName.lastIndexOf('@')); //take username without domain                
                    try {
                        inRole = this.roleStore.isUserInRole(userName, groupName);
                    } catch (Exception e) {
                        LOG.debug(STRINGS[3] + userName + STRINGS[2] + groupName + STRINGS[1] + e.getLocalizedMessage());
                    }
                } else if(!inRole && !containsDomain(userName)) {               
                    try {
                        inRole = this.roleStore.isUserInRole(originalUsername, groupName);
                    } catch (Exception e) {                    
                        LOG.debug(STRINGS[3] + userName + STRINGS[2] + groupName + STRINGS[1] + e.getLocalizedMessage());
                    }
                }
            }
            
            long end = System.currentTimeMillis();
            // Logs the elapsed milliseconds, the name that was last tried, the group and the
            // result.
            LOG.debug(STRINGS[7] + (end - start) + STRINGS[8] + userName + STRINGS[5] + groupName + STRINGS[6] + inRole + "");
            return inRole;
        } catch (Exception e) {
            LOG.debug(STRINGS[4] + e.getLocalizedMessage(), e);
            // Failures outside the inner lookups are wrapped in RuntimeException, which ends the
            // refresh loop that called this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true is the user is the 'owner' of the group.
     * @param user the user
     * @param gwGroup the group
     * @return true if the user is the owner
     */
    private boolean isGroupOwner(GWUser user, GWGroup gwGroup) {
        // A null owner never matches; the owner is compared with the local username, ignoring
        // case.
        if (gwGroup.getOwner() != null && gwGroup.getOwner().equalsIgnoreCase(user.getUsername())) {
            return true;
        }
        return false;    
    }

    @Override
    public void refreshUserMembership(GWUser user) {
        try {
            // Does nothing when refresh is disabled; the String[] overload does not check this
            // flag.
            if(!membershipRefreshEnabled) {
                return;
            }
            
            if (userRefreshTimes.containsKey(user.getUsername())) {
                long userRefreshTime = userRefreshTimes.get(user.getUsername());
                long now = System.currentTimeMillis();
                // The window is 3,600,000 ms. A user refreshed at 10:00 is skipped at 10:45 and
                // refreshed again from 11:00.
                if ((now - userRefreshTime) < (60 * 60 * 1000)) {
                    LOG.debug(STRINGS[60]);
                    return;
                }
            }
            
            // All local groups linked to the enterprise provider are the candidates for this
            // user's membership.
            List<GWGroup> providerGroups = database.getAllGroupsWithProvider(STRINGS[18]);
            List<GWGroup> userGroups  = database.getUserGroups(user.getUsername());
            List<GWGroup> arcGisIdProviderGroups = new ArrayList<GWGroup>();
           
            //keep only the user's groups that have a provider
            for(GWGroup userGroup: userGroups) {
                if(userGroup.getProvider()!=null && !userGroup.getProvider().isEmpty()) {
                    arcGisIdProviderGroups.add(userGroup);
                }
            }
            
            List<GWGroup> enterpriseIdProviderGroups = new ArrayList<GWGroup>();
            for(GWGroup providerGroup: providerGroups) {
                // Makes one role store check per provider group, so the cost grows with the number
                // of groups.
                if(isUserInGroup(user, providerGroup)) {
                    enterpriseIdProviderGroups.add(providerGroup);
                }
            }
            
            // Two empty lists both hash to an empty string, so a user with no enterprise groups on
            // both calls is treated as unchanged.
            String enterpriseIdProviderGroupsHash = hashGroupNames(enterpriseIdProviderGroups);
            if(userGroupsHashes.containsKey(user.getUsername()) && userGroupsHashes.get(user.getUsername()).equalsIgnoreCase(enterpriseIdProviderGroupsHash)) {
                //enterprise IdP group memberships haven't changed since last refresh
                LOG.debug(STRINGS[67]);
                userRefreshTimes.put(user.getUsername(), System.currentTimeMillis());
                return;
            }
            LOG.debug(STRINGS[63]);
            
            //generate diff between enterprise identity store groups and ArcGIS Identity stored groups.  adds and removes ArcGIS Identity from groups as necessary
            GroupsDiffResult diffResult = diffGroups(enterpriseIdProviderGroups, arcGisIdProviderGroups);
            LOG.debug(STRINGS[58] + diffResult.adds);
            LOG.debug(STRINGS[61] + diffResult.removes);
            
            List<String> userNameList = new ArrayList<String>();
            // A one-element list, because the database methods take lists of usernames.
            userNameList.add(user.getUsername());
            
            LOG.debug(STRINGS[64]);
            for(GWGroup gwGroup: diffResult.adds) {
                database.addGroupUsers(gwGroup.getGroupId(), null, userNameList);
            }
    
            //remove user from groups which they currently are members of but shouldn't be
            LOG.debug(STRINGS[66]);
            for(GWGroup gwGroup: diffResult.removes) {                
                database.removeGroupUsers(gwGroup.getGroupId(), userNameList);
            }
            
            //schedule group search updates for added groups
            LOG.debug(STRINGS[59]);
            // Both added and removed groups are queued, so the relation search index is updated
            // for every group whose members changed.
            for(GWGroup gwGroup: diffResult.adds) {                
                relationSearch.addGroup(gwGroup.getGroupId());
            }
            
            //schedule group search updates for removed groups
            for(GWGroup gwGroup: diffResult.removes) {                
                relationSearch.addGroup(gwGroup.getGroupId());
            }
            
            LOG.debug(STRINGS[62] + diffResult.adds.size() + STRINGS[68]);
            LOG.debug(STRINGS[62] + diffResult.removes.size() + STRINGS[65]);
            
            // The timestamp and hash are stored only after all database changes have succeeded, so
            // a failure earlier makes the next call do the full comparison again. The hash is
            // recomputed from the same list and matches the one compared above.
            userRefreshTimes.put(user.getUsername(), System.currentTimeMillis());
            userGroupsHashes.put(user.getUsername(), hashGroupNames(enterpriseIdProviderGroups));
            LOG.debug(STRINGS[69]);
        } catch (Exception e) {
            LOG.debug(STRINGS[33] + e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Batch version for the listed usernames, used by MembershipRefreshTask. It applies no
     * one-hour throttle, no hash check and no enabled flag, and changes the database directly for
     * each mismatch.
     */
    public void refreshUserMembership(String[] users) {
        try {
            
            long start = System.currentTimeMillis();
            
            //cache all arcgisid groups backed by enterprise user store
            List<GWGroup> providerGroups = database.getAllGroupsWithProvider(STRINGS[18]);
            
            //index groups by id
            Map<String, GWGroup> providerGroupsMap = new HashMap<String, GWGroup>();
            for(GWGroup providerGroup: providerGroups) {
                providerGroupsMap.put(providerGroup.getGroupId(), providerGroup);
            }
          
            //cache all user names in map for enterprise users
            Map<String, GWUser> userMap = new HashMap<String, GWUser>();                
            // Every name is checked before any change is made. An unknown user, or one with a null
            // or excluded provider, aborts the whole batch with no memberships changed.
            for(String userName : users){
                GWUser user = database.getUser(userName);
                if(user == null) {
                    throw new Exception(STRINGS[37] + userName + STRINGS[32]);
                }

                if (user.getProvider() == null || user.getProvider().equalsIgnoreCase(STRINGS[30])) {
                    throw new Exception(STRINGS[36] + user.getUsername() + STRINGS[35]);
                }

                // Keyed by username, so duplicate names in the input are reconciled only once.
                userMap.put(user.getUsername(), user);
            }
            
            Map<String, GWGroup> updateGroupsMap = new HashMap<String, GWGroup>();
            
            for(GWUser user: userMap.values()){

                //cache all the user's ArcGIS Identity groups                
                List<GWGroup> userEnterpriseGroups  = database.getUserGroups(user.getUsername());
                // Maps the user's provider-backed groups by id, so each membership check below is
                // a map lookup.
                Map<String, GWGroup> userEnterpriseGroupsMap = new HashMap<String, GWGroup>();
                for(GWGroup group: userEnterpriseGroups) {
                    if (group.getProvider()!=null && !group.getProvider().isEmpty()) { //only take the ArcGIS Identity groups for lookup
                        userEnterpriseGroupsMap.put(group.getGroupId(), group);
                    }
                }
                
                // If the store confirms membership and the user is not a local member, the user is
                // added; if the store denies it and the user is a member, the user is removed;
                // otherwise nothing changes.
                for (GWGroup providerGroup : providerGroups) {
                    if (isUserInGroup(user, providerGroup)) {
                        if (!userEnterpriseGroupsMap.containsKey(providerGroup.getGroupId())) {
                            database.addGroupUsers(providerGroup.getGroupId(), null, Arrays.asList(user.getUsername()));
                            // Groups touched by several users are collected once, so each is
                            // queued for search only one time.
                            updateGroupsMap.put(providerGroup.getGroupId(), providerGroup);
                        }
                    } else {
                        //user shouldn't be a member of group
                        if (userEnterpriseGroupsMap.containsKey(providerGroup.getGroupId())) {
                            database.removeGroupUsers(providerGroup.getGroupId(), Arrays.asList(user.getUsername()));
                            updateGroupsMap.put(providerGroup.getGroupId(), providerGroup);
                        }
                    }
                }
            }

            //schedule group search updates for updated groups
            for(GWGroup updatedGroup: updateGroupsMap.values()) {
                relationSearch.addGroup(updatedGroup.getGroupId());
            }
            
            for (String user : users) {
                // Every pass writes to the same searchBase key, so the value left is the time of
                // the last pass.
                searchBaseRefreshTimes.put(searchBase, System.currentTimeMillis());
            }
            
            long end = System.currentTimeMillis();
            LOG.debug(STRINGS[31] + (end - start) + STRINGS[34]);
        } catch (Exception e) {
            LOG.warn(STRINGS[33] + e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
    }
    
    public void refreshGroupMembership(String[] groups) {
        try {
            long start = System.currentTimeMillis();

            Map<String, GWGroup> providerGroupsMap = new HashMap<String, GWGroup>();
            
            // Titles are resolved before any change. A missing title or a group without a provider
            // aborts the call with no memberships changed.
            for(String groupTitle: groups) {
                GWGroup group = database.getGroupByTitle(groupTitle);
                if(group == null) {
                    throw new Exception(STRINGS[73] + groupTitle + STRINGS[32]);
                }
                if(group.getProvider() == null) {
                    throw new Exception(STRINGS[72] + group.getTitle() + STRINGS[74]);
                }
                providerGroupsMap.put(group.getGroupId(), group);
            }
            
            //get all organization users
            String accountId = GWIdentityStoreProviderImpl.DEFAULT_ACCOUNT_ID;
            // Fetches all users of the default account in a single call by first counting them and
            // then requesting that many from offset 0.
            int numAccountUsers = database.getNumAccountUsers(accountId);
            
            List<GWUser> accountUsers = database.getAccountUsers(accountId, 0, numAccountUsers, STRINGS[70], false);
            Map<String, GWUser> userMap = new HashMap<String, GWUser>();
            for(GWUser user: accountUsers) {
                  // Only users whose provider is set and is not the excluded provider are
                  // reconciled.
                  if(user.getProvider() != null && !user.getProvider().equalsIgnoreCase(STRINGS[30])) {
                      userMap.put(user.getUsername(), user);
                  }
            }
                        
            Map<String, GWGroup> updateGroupsMap = new HashMap<String, GWGroup>();
            
            for(GWGroup group: providerGroupsMap.values()) {
                for(GWUser user: userMap.values()) {                    
                    // getUserGroups runs once for each group and user pair, so 3 groups and 500
                    // users mean 1,500 database reads and 1,500 role checks.
                    List<GWGroup> userEnterpriseGroups  = database.getUserGroups(user.getUsername());
                    Map<String, GWGroup> userEnterpriseGroupsMap = new HashMap<String, GWGroup>();
                    for(GWGroup userGroup: userEnterpriseGroups) {
                        if (userGroup.getProvider()!=null && !userGroup.getProvider().isEmpty()) { //only take the ArcGIS Identity groups for lookup
                            userEnterpriseGroupsMap.put(userGroup.getGroupId(), userGroup);
                        }
                    }

                    if (isUserInGroup(user, group)) {
                        if (!userEnterpriseGroupsMap.containsKey(group.getGroupId())) {
                            database.addGroupUsers(group.getGroupId(), null, Arrays.asList(user.getUsername()));
                            updateGroupsMap.put(group.getGroupId(), group);
                        }
                    } else {
                        //user shouldn't be a member of group
                        if (userEnterpriseGroupsMap.containsKey(group.getGroupId())) {
                            database.removeGroupUsers(group.getGroupId(), Arrays.asList(user.getUsername()));
                            updateGroupsMap.put(group.getGroupId(), group);
                        }
                    }
                }
            }

            //schedule group search updates for updated groups
            for(GWGroup updatedGroup: updateGroupsMap.values()) {
                relationSearch.addGroup(updatedGroup.getGroupId());
            }
            
            for (String group : groups) {
                // Timestamps are keyed by the titles exactly as they were passed in, not by group
                // id.
                groupRefreshTimes.put(group, System.currentTimeMillis());
            }
            
            long end = System.currentTimeMillis();
            LOG.debug(STRINGS[71] + (end - start) + STRINGS[34]);
        } catch (Exception e) {
            LOG.debug(STRINGS[75] + e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates a user in the enterprise user store.
     */
    public boolean validateUser(String username, String password) {
        try {
            // Builds the store on demand when a configuration exists but no store has been created
            // yet.
            if (this.userStore == null) {
                if (this.userStoreConfig!=null) {
                    updateIdentityStore();
                }
            }
            //try the normalized username first
            String normalizedUsername = normalizeUsername(username);
            LOG.debug(STRINGS[79] + normalizedUsername + STRINGS[77]);
            boolean isValid = false;
            // Without a store, both attempts are skipped and the result is false.
            if (this.userStore != null) {
                isValid = this.userStore.validateUser(normalizedUsername, password);
            }
            LOG.debug(STRINGS[80] + normalizedUsername + STRINGS[76] + isValid);
            
            if(!isValid){
                //fall back to the username as given
                LOG.debug(STRINGS[79] + username + STRINGS[77]);
                if (this.userStore != null) {
                    isValid = this.userStore.validateUser(username, password);
                }
                LOG.debug(STRINGS[80] + username + STRINGS[76] + isValid);                
            }
            return isValid;
        } catch (AGSSecurityException e) {
            LOG.debug(STRINGS[78] + e.getLocalizedMessage(), e);
            e.printStackTrace();
            return false;
        }
    }  
    
    /**
     * Checks if automatic account creation is enabled.
     * @return true if automatic account creation enabled
     */
    public boolean isAutomaticAccountCreationEnabled(){
        if(this.securityConfig != null) {
            // optBoolean gives false when the key is absent or the properties object is null.
            if(this.securityConfig.getProperties() != null && this.securityConfig.getProperties().optBoolean(ENABLE_AUTOMATIC_ACCOUNT_CREATION, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserSearchFieldConfigured() {
        return userSearchFieldConfigured;
    }

    public void setUserSearchFieldConfigured(boolean userSearchFieldConfigured) {
        this.userSearchFieldConfigured = userSearchFieldConfigured;
    }

    public GWDatabase getDatabase() {
        return database;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public GWGroupSearch getGroupSearch() {
        return groupSearch;
    }

    public void setGroupSearch(GWGroupSearch groupSearch) {
        this.groupSearch = groupSearch;
    }


    public GWRelationSearch getRelationSearch() {
        return relationSearch;
    }

    public void setRelationSearch(GWRelationSearch relationSearch) {
        this.relationSearch = relationSearch;
    }

    /**
     * Rewrites only names that are not domain-qualified, and only for Windows stores. jdoe@corp
     * becomes corp, then a fixed literal, then jdoe. Before updateIdentityStore has set the type,
     * names are returned unchanged.
     */
    private String normalizeUsername(String username) {
        //if the idp identity is domain qualified, do nothing to it
        if(containsDomain(username)) {
            return username;
        }

        if (this.userStoreType == null || !IdentityStoreType.WINDOWS.equals(this.userStoreType)) {
            return username;
        }
        //for Windows user stores, move the part after the last '@' in front of the local name
        if (username.contains("")) {
            int i = username.lastIndexOf('@');
            String domain = username.substring(i+1);
            String localname = username.substring(0, i);
            username = domain + "" + localname;
        }
        return username;
    }

    private String hashGroupNames(List<GWGroup> groups) {
        // A null or empty list gives an empty string, not a hash.
        if(groups == null || groups.size()==0) {
            return "";
        }
        
        String[] groupNames = new String[groups.size()];
        int j=0;
        for(GWGroup group : groups){
            groupNames[j++] = group.getProviderGroupName() != null ? group.getProviderGroupName() : group.getTitle();
        }
        
        // Sorting makes the hash ignore order: groups Sales and Admin in either order become the
        // text [Admin, Sales] before hashing.
        Arrays.sort(groupNames);
        
        return HashUtil.getSHAHash(Arrays.toString(groupNames));
    }
    
    @Override
    public boolean isGroupsProviderConfigured() {
        // Reads the live site configuration on each call instead of the values that init cached.
        SiteManager siteManager = SiteManager.getInstance();
        SiteSecurityManager siteSecurityManager = siteManager.getSiteSecurityManager();
        SecurityConfig securityConfig = siteSecurityManager.getSecurityConfig();
        return (securityConfig != null && securityConfig.getGroupStoreConfig() != null);
    }
    
    /**
     * Calculates added groups and removed groups between two sets of GWGroups.
     * @param enterpriseGroups
     * @param currentGroups
     * @return result object with adds and removes GWGroup arrays
     */
    private GroupsDiffResult diffGroups(List<GWGroup> enterpriseGroups, List<GWGroup> currentGroups) {
        // Compares the two lists by group id. For enterprise groups {A, B} and current groups {B,
        // C}, adds is [A] and removes is [C]. A group that appears twice in an input list appears
        // twice in the result.
        GroupsDiffResult result = new GroupsDiffResult();
        result.adds = new ArrayList<GWGroup>();
        result.removes = new ArrayList<GWGroup>();

        Map<String, GWGroup> idpGroupsMap = new HashMap<String, GWGroup>();
        Map<String, GWGroup> arcGisIdGroupsMap = new HashMap<String, GWGroup>();
        for(GWGroup gwGroup : currentGroups){
            arcGisIdGroupsMap.put(gwGroup.getGroupId(), gwGroup);
        }
        for(GWGroup gwGroup : enterpriseGroups){
            idpGroupsMap.put(gwGroup.getGroupId(), gwGroup);
        }
        
        //compute identity store groups the user is not yet a member of
        for(GWGroup newGroup : enterpriseGroups){
            if(!arcGisIdGroupsMap.containsKey(newGroup.getGroupId())) {
                result.adds.add(newGroup);
            }
        }
        
        //compute identity store groups user currently a member of but shouldn't be
        for(GWGroup currentGroup : currentGroups){
            if(!idpGroupsMap.containsKey(currentGroup.getGroupId())) {
                result.removes.add(currentGroup);
            }
        }
        
        return result;
    }
    
    /**
     * Task that iterates through users and acts to synchronize group membership for those users that are integrated with an enterprise identity store.
     */
    private class MembershipRefreshTask implements Runnable {       
        /**
         * Decoded once when the task class loads. Entry 0 is the excluded provider name, and entry
         * 5 is passed where refreshGroupMembership passes the account id.
         */
        private static final String[] strings = {
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString("")
        };

        /**
         * XORs each character with one of five keys chosen by its position modulo 5, then interns
         * the result; decode uses the same scheme with different keys.
         */
        private static String decodeTaskString(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 110; break;
                    case 1: key = 114; break;
                    case 2: key = 47; break;
                    case 3: key = 19; break;
                    default: key = 88; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
        
        @Override
        public void run() {
            try {
                LOG.info(strings[3]);
                int numAccountUsers = GWIdentityStoreProviderImpl.this.database.getNumAccountUsers(strings[5]);
                // Rounds up to whole pages of 100, so 250 users give 2 full pages plus one for the
                // remaining 50, 3 pages in all.
                int numPages = numAccountUsers / 100;
                if((numAccountUsers % 100)>0) {
                    numPages++;
                }                
                for(int i = 0; i < numPages; i++) {
                    //get the next page of organization users
                    List<GWUser> accountUsers = GWIdentityStoreProviderImpl.this.database.getAccountUsers(strings[5], 1+i*100, 100, strings[6], false);

                    List<String> userNames = new ArrayList<String>();
                    for(GWUser user: accountUsers) {
                          // Only users with a provider other than the excluded one are passed on
                          // for reconciliation.
                          if(user.getProvider() != null && !user.getProvider().equalsIgnoreCase(strings[0])) { //skip users of the excluded provider
                              userNames.add(user.getUsername());
                          }
                    }
                    // Each page has its own catch, so a failing page, for example one with an
                    // unknown user, is logged and the later pages still run.
                    try {
                        refreshUserMembership(userNames.toArray(new String[]{}));
                    } catch (Exception e) {
                        LOG.error(strings[4] + userNames, e);
                    }
                }
                LOG.info(strings[1]);
            } catch (Exception e) {
                // Failures outside the page loop, such as the count query, are logged instead of
                // being thrown out of run.
                LOG.warn(strings[2], e);
            }
        }        
    }

    private boolean containsDomain(String username) {
        // Tests the part of the name from its last '@' onward for a fixed marker;
        // normalizeUsername and isUserInGroup use the result to decide whether a name already
        // carries its domain.
        return username.contains("") ? username.substring(username.lastIndexOf('@')).contains("") : false;
    }

    @Override
    public boolean isEnterpriseUserStoreProviderConfigured() {
        return enterpriseUserStoreConfigured;
    }

    /** Reverses the extra masking applied to single-character encoded literals. */
    private static char[] unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only single-character literals get the extra XOR; longer ones are passed to decode
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // XORs the array in place with a key chosen by position modulo 5, so the sixth character
        // reuses the first character's key. The result is interned, so equal decoded strings share
        // one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 31; break;
                case 1: key = 17; break;
                case 2: key = 61; break;
                case 3: key = 55; break;
                default: key = 126; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
        
}
