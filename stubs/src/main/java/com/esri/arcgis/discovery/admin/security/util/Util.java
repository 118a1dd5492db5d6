// Stand-in for the server framework library (outside code that cannot be had): splits a JDBC URL that names
// several servers, such as jdbc:postgresql://host1:7654,host2:7654/db?ssl=false, into one URL per server.
package com.esri.arcgis.discovery.admin.security.util;

import java.util.ArrayList;
import java.util.List;

public class Util
{
    public static List<String> splitJDBCUrlsIntoServers(String jdbcUrl)
    {
        List<String> urls = new ArrayList<String>();
        if (jdbcUrl == null || jdbcUrl.isEmpty())
            return urls;
        int hostsStart = jdbcUrl.indexOf("//");
        if (hostsStart < 0) {
            urls.add(jdbcUrl);
            return urls;
        }
        hostsStart += 2;
        int hostsEnd = jdbcUrl.indexOf('/', hostsStart);
        if (hostsEnd < 0)
            hostsEnd = jdbcUrl.length();
        String prefix = jdbcUrl.substring(0, hostsStart);
        String suffix = jdbcUrl.substring(hostsEnd);
        for (String server : jdbcUrl.substring(hostsStart, hostsEnd).split(",")) {
            if (!server.trim().isEmpty())
                urls.add(prefix + server.trim() + suffix);
        }
        return urls;
    }
}
