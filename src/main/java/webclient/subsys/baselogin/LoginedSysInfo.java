/*
 * Serializable record of one signed-in sub-system, holding its id, its session id and how to log
 * out of it. useWebService decides which logout fields apply: the service url, name and method
 * when true, and the page url when false. The getters and setters do no checks, so any field may
 * be null.
 */
package webclient.subsys.baselogin;

import java.io.Serializable;

public class LoginedSysInfo implements Serializable
{
    /**
     * Fixed so that serialized instances, such as ones kept in a stored session, stay readable
     * while the class remains compatible.
     */
    private static final long serialVersionUID = 4748006232228795337L;

    private String sysId;
    private String sessionId;

    private String logoutPageUrl; // logout page url if use pageurl

    private boolean useWebService; // if use web service

    private String logoutSvcUrl; // service url if use webservice
    private String logoutSvcName; // service name if use webservice
    private String logoutSvcMethod; // service method if use webservice

    public LoginedSysInfo()
    {

    }

    public String getSysId()
    {
        return sysId;
    }

    public void setSysId(String sysId)
    {
        this.sysId = sysId;
    }

    public String getLogoutPageUrl()
    {
        return logoutPageUrl;
    }

    public void setLogoutPageUrl(String logoutPageUrl)
    {
        this.logoutPageUrl = logoutPageUrl;
    }

    public boolean isUseWebService()
    {
        return useWebService;
    }

    public void setUseWebService(boolean useWebService)
    {
        this.useWebService = useWebService;
    }

    public String getLogoutSvcUrl()
    {
        return logoutSvcUrl;
    }

    public void setLogoutSvcUrl(String logoutSvcUrl)
    {
        this.logoutSvcUrl = logoutSvcUrl;
    }

    public String getLogoutSvcName()
    {
        return logoutSvcName;
    }

    public void setLogoutSvcName(String logoutSvcName)
    {
        this.logoutSvcName = logoutSvcName;
    }

    public String getLogoutSvcMethod()
    {
        return logoutSvcMethod;
    }

    public void setLogoutSvcMethod(String logoutSvcMethod)
    {
        this.logoutSvcMethod = logoutSvcMethod;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }
}
