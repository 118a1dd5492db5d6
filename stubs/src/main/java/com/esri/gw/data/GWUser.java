// Stand-in for the sharing web application (a host program that cannot be had): a user.
package com.esri.gw.data;

import java.util.Date;

public class GWUser
{
    private String username;
    private String idpUsername;
    private String provider;
    private String accountId;
    private String fullName;
    private String email;
    private String password;
    private String preferredView;
    private String organization;
    private boolean disabled;
    private long storageQuota;
    private Date created;
    private Date modified;
    private int securityQuestionIdx;
    private GWUserRole role;
    private GWUserAccess access;
    private String culture;
    private String region;
    private long sessionGeneration;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getIdpUsername()
    {
        return idpUsername;
    }

    public void setIdpUsername(String idpUsername)
    {
        this.idpUsername = idpUsername;
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPreferredView(String preferredView)
    {
        this.preferredView = preferredView;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public void setStorageQuota(long storageQuota)
    {
        this.storageQuota = storageQuota;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public Date getModified()
    {
        return modified;
    }

    public void setModified(Date modified)
    {
        this.modified = modified;
    }

    public void setSecurityQuestionIdx(int securityQuestionIdx)
    {
        this.securityQuestionIdx = securityQuestionIdx;
    }

    public GWUserRole getRole()
    {
        return role;
    }

    public void setRole(GWUserRole role)
    {
        this.role = role;
    }

    public GWUserAccess getAccess()
    {
        return access;
    }

    public void setAccess(GWUserAccess access)
    {
        this.access = access;
    }

    public String getCulture()
    {
        return culture;
    }

    public String getRegion()
    {
        return region;
    }

    public long getSessionGeneration()
    {
        return sessionGeneration;
    }
}
