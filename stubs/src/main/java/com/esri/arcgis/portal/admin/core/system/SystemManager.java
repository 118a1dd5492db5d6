// Stand-in for the portal administration site (a host program that cannot be had): the system settings of the in-memory site.
package com.esri.arcgis.portal.admin.core.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SystemManager
{
    private final Map<String, ServerDirectory> directories = new HashMap<String, ServerDirectory>();
    private final List<WebAdaptor> webAdaptors = new ArrayList<WebAdaptor>();
    private SystemProperties systemProperties = null;
    /** A site has a shared key for its web adaptors from its start. */
    private WebAdaptorConfig webAdaptorConfig = new WebAdaptorConfig(new JSONObject().put("sharedKey", UUID.randomUUID().toString()).toString());

    public synchronized ServerDirectory getServerDirectory(String name)
    {
        return directories.get(name);
    }

    public synchronized void editDirectory(ServerDirectory directory)
    {
        directories.put(directory.name, directory);
    }

    public synchronized SystemProperties getSystemProperties()
    {
        return systemProperties;
    }

    public synchronized void updateSystemProperties(SystemProperties properties)
    {
        this.systemProperties = properties;
    }

    public synchronized WebAdaptor[] getAllWebAdaptors()
    {
        return webAdaptors.toArray(new WebAdaptor[0]);
    }

    public synchronized void registerWebAdaptor(WebAdaptor webAdaptor, boolean notify)
    {
        if (webAdaptor.id == null)
            webAdaptor.id = UUID.randomUUID().toString();
        webAdaptors.add(webAdaptor);
    }

    public synchronized void editWebAdaptor(WebAdaptor webAdaptor, boolean notify)
    {
        for (int i = 0; i < webAdaptors.size(); i++) {
            if (webAdaptors.get(i).id.equals(webAdaptor.id)) {
                webAdaptors.set(i, webAdaptor);
                return;
            }
        }
        throw new IllegalArgumentException("No web adaptor is registered with the id " + webAdaptor.id);
    }

    public synchronized WebAdaptorConfig getWebAdaptorConfig()
    {
        return webAdaptorConfig;
    }

    public synchronized void updateWebAdaptorConfig(WebAdaptorConfig config)
    {
        this.webAdaptorConfig = config;
    }

    /** Reindexing is the site's own work; this stand-in has no search index. */
    public void reindex(IndexOptions options, String arguments)
    {
    }
}
