// Stand-in for the sharing web application (a host program that cannot be had): a group.
package com.esri.gw.data;

public class GWGroup
{
    private final String groupId;
    private final String title;
    private final String owner;
    private final String provider;
    private final String providerGroupName;

    public GWGroup(String groupId, String title, String owner, String provider, String providerGroupName)
    {
        this.groupId = groupId;
        this.title = title;
        this.owner = owner;
        this.provider = provider;
        this.providerGroupName = providerGroupName;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getProvider()
    {
        return provider;
    }

    public String getProviderGroupName()
    {
        return providerGroupName;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
