// Stand-in for the sharing web application (a host program that cannot be had): its database, in memory.
package com.esri.gw.db;

import com.esri.gw.data.GWGroup;
import com.esri.gw.data.GWServer;
import com.esri.gw.data.GWUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GWDatabase
{
    public final Map<String, GWUser> users = new LinkedHashMap<String, GWUser>();
    public final List<GWGroup> groups = new ArrayList<GWGroup>();
    /** The user names of each group, by group id. */
    public final Map<String, Set<String>> groupUsers = new HashMap<String, Set<String>>();
    public final List<GWServer> rootServers = new ArrayList<GWServer>();
    /** The servers registered with each account, by account id. */
    public final Map<String, List<GWServer>> accountServers = new HashMap<String, List<GWServer>>();

    public GWUser getUser(String username)
    {
        return users.get(username);
    }

    public GWGroup getGroupByTitle(String title)
    {
        for (GWGroup group : groups)
            if (group.getTitle().equals(title))
                return group;
        return null;
    }

    public List<GWGroup> getAllGroupsWithProvider(String provider)
    {
        List<GWGroup> found = new ArrayList<GWGroup>();
        for (GWGroup group : groups)
            if (provider.equals(group.getProvider()))
                found.add(group);
        return found;
    }

    public List<GWGroup> getUserGroups(String username)
    {
        List<GWGroup> found = new ArrayList<GWGroup>();
        for (GWGroup group : groups)
            if (members(group.getGroupId()).contains(username))
                found.add(group);
        return found;
    }

    public void addGroupUsers(String groupId, List<String> admins, List<String> usernames)
    {
        if (admins != null)
            members(groupId).addAll(admins);
        members(groupId).addAll(usernames);
    }

    public void removeGroupUsers(String groupId, List<String> usernames)
    {
        members(groupId).removeAll(usernames);
    }

    public int getNumAccountUsers(String accountId)
    {
        return accountUsers(accountId).size();
    }

    /** A page of the account's users sorted by name; start counts from 1, as the sharing API's paging does. */
    public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean ascending)
    {
        List<GWUser> all = accountUsers(accountId);
        all.sort(ascending ? Comparator.comparing(GWUser::getUsername) : Comparator.comparing(GWUser::getUsername).reversed());
        int from = Math.min(Math.max(start, 1) - 1, all.size());
        return new ArrayList<GWUser>(all.subList(from, Math.min(from + num, all.size())));
    }

    public List<GWServer> getRootRegisteredServers()
    {
        return rootServers;
    }

    public List<GWServer> getServers(String accountId)
    {
        return accountServers.getOrDefault(accountId, new ArrayList<GWServer>());
    }

    private Set<String> members(String groupId)
    {
        return groupUsers.computeIfAbsent(groupId, id -> new LinkedHashSet<String>());
    }

    private List<GWUser> accountUsers(String accountId)
    {
        List<GWUser> found = new ArrayList<GWUser>();
        for (GWUser user : users.values())
            if (accountId.equals(user.getAccountId()))
                found.add(user);
        return found;
    }
}
