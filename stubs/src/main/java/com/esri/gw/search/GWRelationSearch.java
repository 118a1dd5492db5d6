// Stand-in for the sharing web application (a host program that cannot be had): its queue of groups whose search entries must be updated.
package com.esri.gw.search;

import java.util.LinkedHashSet;
import java.util.Set;

public class GWRelationSearch
{
    public final Set<String> queuedGroupIds = new LinkedHashSet<String>();

    public void addGroup(String groupId)
    {
        queuedGroupIds.add(groupId);
    }
}
