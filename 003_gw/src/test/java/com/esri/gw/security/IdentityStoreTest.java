/*
 * Tests the enterprise identity store provider against an in-memory database and a security
 * configuration written into a fresh copy of the portal home before each test. home() writes both
 * stores and adds the staff group, user() registers users in the current database, and store()
 * wires the database and a relation search into a new provider before running init. The tests
 * check what init leaves configured, how membership refreshes add and remove group users and queue
 * the changed groups for search, and which users, groups and names the refreshes and membership
 * checks refuse.
 */
package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.ExampleHost;
import com.esri.gw.GwHome;
import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWRelationSearch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The enterprise identity store. Its keys and its provider names are hidden (""): groups of the identity
 * store have the provider "", and a user of any provider but the built-in one ("" as well) counts as an enterprise user.
 */
class IdentityStoreTest
{
    /**
     * One user entry and the staff role's member list; the membership tests expect this list to
     * put bob, carol and dave into the staff group.
     */
    static final String USER_STORE = "\"userStoreConfig\": {\"type\": \"LDAP\", \"properties\": {\"user.bob@example.com\": \"secret|Bob|bob@example.com\"}}";
    static final String GROUP_STORE = "\"groupStoreConfig\": {\"type\": \"LDAP\", \"properties\": {\"role.staff\": \"bob, carol, dave\"}}";
    /**
     * Group g1 titled staff and owned by admin; the fourth argument is its provider and the fifth
     * its provider group name, which the tests treat as the name looked up in the group store.
     */
    static final GWGroup STAFF = new GWGroup("g1", "staff", "admin", "", "staff");

    /**
     * JUnit makes a new folder for each test, so no test sees another's configuration edits.
     */
    @TempDir
    Path folder;
    GWDatabase database;

    @BeforeEach
    void home() throws Exception
    {
        GwHome.use(folder);
        // Both stores are configured by default; a test that wants fewer rewrites the file before
        // its store() call runs init.
        GwHome.securityConfig("{\"properties\": {}, " + USER_STORE + ", " + GROUP_STORE + "}");
        // A new database per test keeps group memberships from leaking between tests.
        database = new GWDatabase();
        database.groups.add(STAFF);
    }

    /**
     * Puts the user into whichever database the field holds at the time, so the first test must
     * switch the field before calling it.
     */
    GWUser user(String username, String provider)
    {
        GWUser user = new GWUser();
        user.setUsername(username);
        user.setProvider(provider);
        user.setAccountId(GWIdentityStoreProviderImpl.DEFAULT_ACCOUNT_ID);
        database.users.put(username, user);
        return user;
    }

    /**
     * The relation search is passed in so a test can later read which group ids the refresh
     * queued.
     */
    GWIdentityStoreProviderImpl store(GWRelationSearch relationSearch)
    {
        GWIdentityStoreProviderImpl store = new GWIdentityStoreProviderImpl();
        store.setDatabase(database);
        store.setRelationSearch(relationSearch);
        store.init();
        return store;
    }

    @Test
    void userStoreIsNeverConfiguredWhileGroupMembershipIsRefreshed() throws Exception
    {
        // ExampleHost builds its own provider and database; this test uses both instead of store()
        // and the database made by home().
        ExampleHost host = new ExampleHost();
        GWIdentityStoreProviderImpl store = host.identityStore;
        // the membership refresh's start time is hidden (""): parsing its hour fails, so init ends early and schedules no refresh
        assertFalse(store.configured);
        // the user store's URL is read by a hidden key (""), which updateIdentityStore itself sets to ""
        store.updateIdentityStore();
        // With no user store configured, even bob, who is listed in the user store, is neither
        // found nor validated.
        assertFalse(store.isEnterpriseUserStoreProviderConfigured());
        assertNull(store.getUser("bob@example.com"));
        assertNull(store.searchUser("bob@example.com"));
        assertFalse(store.validateUser("bob@example.com", "secret"));

        // STAFF is added here just as home() added it to the other database.
        database = host.database;
        database.groups.add(STAFF);
        GWUser bob = user("bob@example.com", "ldap");
        user("carol@example.com", "ldap");
        user("dave@example.com", "ldap");
        // bob counts as a staff member through the role list before any refresh has stored a
        // membership.
        assertTrue(store.isUserInGroup(bob, STAFF));
        // Each refresh adds only the users it covers: bob alone, then carol, then the whole staff
        // group adds dave.
        store.refreshUserMembership(bob);
        assertEquals(Set.of("bob@example.com"), database.groupUsers.get("g1"));
        store.refreshUserMembership(new String[] { "carol@example.com" });
        assertEquals(Set.of("bob@example.com", "carol@example.com"), database.groupUsers.get("g1"));
        store.refreshGroupMembership(new String[] { "staff" });
        assertEquals(Set.of("bob@example.com", "carol@example.com", "dave@example.com"), database.groupUsers.get("g1"));
    }

    @Test
    void initLogsWhatEndsItEarly()
    {
        // Records are collected by a handler on the provider's own logger and the handler is
        // removed in finally, so later tests log as usual.
        List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(GWIdentityStoreProviderImpl.class.getName());
        Handler handler = new StreamHandler() {
            @Override
            public void publish(LogRecord record) { records.add(record); }
        };
        logger.addHandler(handler);
        try {
            // the membership refresh's start time is hidden (""): parsing its hour fails
            assertFalse(store(new GWRelationSearch()).configured);
        } finally {
            logger.removeHandler(handler);
        }
        // init logs the NumberFormatException as the record's thrown value instead of throwing it.
        assertTrue(records.stream().anyMatch(record -> record.getThrown() instanceof NumberFormatException));
    }

    @Test
    void withoutGroupStoreInitEndsConfiguredButTheUserStoreIsNot() throws Exception
    {
        // Without the group store init completes and sets configured, yet neither provider reports
        // itself configured.
        GwHome.securityConfig("{\"properties\": {}, " + USER_STORE + "}");
        GWIdentityStoreProviderImpl store = store(new GWRelationSearch());
        assertTrue(store.configured);
        assertFalse(store.isEnterpriseUserStoreProviderConfigured());
        assertFalse(store.isGroupsProviderConfigured());
    }

    @Test
    void membershipDiffAddsIdentityStoreGroupsRemovesOtherProvidersGroupsAtMostHourly()
    {
        // g2 shares STAFF's provider but is absent from bob's roles; g3 belongs to the ldap
        // provider; bob starts in both.
        GWGroup left = new GWGroup("g2", "old", "admin", "", "old");
        GWGroup other = new GWGroup("g3", "other", "admin", "ldap", "other");
        database.groups.addAll(List.of(left, other));
        GWUser bob = user("bob@example.com", "ldap");
        database.addGroupUsers("g2", null, List.of(bob.getUsername()));
        database.addGroupUsers("g3", null, List.of(bob.getUsername()));
        GWRelationSearch relationSearch = new GWRelationSearch();
        GWIdentityStoreProviderImpl store = store(relationSearch);

        store.refreshUserMembership(bob);
        assertEquals(Set.of("bob@example.com"), database.groupUsers.get("g1"));
        // the user's provider groups are those of a non-empty provider: a left identity store group ("") is kept, the others go
        assertEquals(Set.of("bob@example.com"), database.groupUsers.get("g2"));
        assertEquals(Set.of(), database.groupUsers.get("g3"));
        // Only groups whose membership changed are queued: g1 gained bob and g3 lost him, while g2
        // was left as it was.
        assertEquals(Set.of("g1", "g3"), relationSearch.queuedGroupIds);

        // A second refresh right after the first changes nothing: bob, removed from g1 by hand, is
        // not put back.
        database.removeGroupUsers("g1", List.of(bob.getUsername()));
        store.refreshUserMembership(bob);
        assertEquals(Set.of(), database.groupUsers.get("g1"));
    }

    @Test
    void aUserInTwoProviderGroupsOneWithoutProviderGroupNameIsRefreshed()
    {
        // without a provider group name, the group's title ("staff") names it in the group store
        database.groups.add(new GWGroup("g5", "staff", "admin", "", null));
        // Both groups map to the staff role, so a single refresh puts bob into each of them.
        GWUser bob = user("bob@example.com", "ldap");
        store(new GWRelationSearch()).refreshUserMembership(bob);
        assertEquals(Set.of("bob@example.com"), database.groupUsers.get("g1"));
        assertEquals(Set.of("bob@example.com"), database.groupUsers.get("g5"));
    }

    @Test
    void refreshesRefuseUnknownOrBuiltInUsersAndGroupsWithoutProvider()
    {
        GWIdentityStoreProviderImpl store = store(new GWRelationSearch());
        user("erin@example.com", "");
        database.groups.add(new GWGroup("g4", "plain", "admin", null, null));
        // In turn: an unknown user, a user of the built-in provider, an unknown group title and a
        // group with no provider are all refused.
        assertThrows(RuntimeException.class, () -> store.refreshUserMembership(new String[] { "nobody@example.com" }));
        assertThrows(RuntimeException.class, () -> store.refreshUserMembership(new String[] { "erin@example.com" }));
        assertThrows(RuntimeException.class, () -> store.refreshGroupMembership(new String[] { "no such group" }));
        assertThrows(RuntimeException.class, () -> store.refreshGroupMembership(new String[] { "plain" }));
    }

    @Test
    void groupOwnersAreMembersAndNamesWithoutDomainFail()
    {
        GWIdentityStoreProviderImpl store = store(new GWRelationSearch());
        // admin is not in the role list but is STAFF's owner, which is enough for membership.
        assertTrue(store.isUserInGroup(user("admin", "ldap"), STAFF));
        // the domain mark is hidden (""): every name seems to have a domain, and one without '@' is cut at index -1
        assertThrows(RuntimeException.class, () -> store.isUserInGroup(user("bob", "ldap"), STAFF));
        // validateUser cuts the name at the domain mark's index, so a name without it throws
        // instead of returning false.
        assertThrows(StringIndexOutOfBoundsException.class, () -> store.validateUser("bob", "secret"));
    }
}
