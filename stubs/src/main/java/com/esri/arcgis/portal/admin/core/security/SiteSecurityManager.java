// Stand-in for the portal administration site (a host program that cannot be had): the token configuration
// is kept in memory; the security configuration is read from security-config.json in the configuration
// folder of the portal home (null when that file is missing).
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.util.PathFinder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SiteSecurityManager
{
    private TokenConfig tokenConfig = new TokenConfig("{}");

    public SecurityConfig getSecurityConfig()
    {
        Path file = Paths.get(PathFinder.getConfigDir(), "security-config.json");
        try {
            return Files.exists(file) ? new SecurityConfig(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public TokenConfig getTokenConfiguration()
    {
        return tokenConfig;
    }

    public void updateTokenConfiguration(TokenConfig config)
    {
        this.tokenConfig = config;
    }
}
