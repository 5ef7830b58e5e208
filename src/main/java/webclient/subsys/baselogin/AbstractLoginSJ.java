/*
 * Base for sub-system single sign-on. doLogin confirms the master system is logged in, has the
 * subclass send a login to the sub-system, records a success in the session and then redirects the
 * browser. isLogined reads the master user id and password from the session, either as two string
 * attributes or through getters on a stored object. It keeps them in the userid and password
 * fields that sendLoginRequest implementations use, so it must run first. Successful logins are
 * collected in a LoginedSysList stored under the session attribute ssologinedsys.
 */
package webclient.subsys.baselogin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.esen.util.sso.LoginedSysInfo;
import webclient.esen.util.sso.LoginedSysList;
import webclient.subsys.util.CommonFunc;
import webclient.subsys.util.SystemConfigReader;

public abstract class AbstractLoginSJ implements BaseLogin
{
    private static Logger log = LoggerFactory.getLogger(AbstractLoginSJ.class);
    /**
     * Filled by isLogined from the session and empty until then. It is shared with
     * sendLoginRequest of the same instance.
     */
    public String userid = "";
    public String password = "";

    /**
     * Only the session login-status type is examined. Any other type, or an entity type other than
     * string or object, leaves the result false.
     */
    protected boolean isLogined(HttpServletRequest request, HttpSession session,
            SystemConfigReader ssocfg) throws IOException, Exception
    {
        boolean isLogined = false;
        //检查登录标识的类型session
        if (ssocfg.getLoginStatusType().equalsIgnoreCase("session"))
        {
            //检查session中的标识 string/object 
            if (ssocfg.getLoginStatusSessionEntityType()
                    .equalsIgnoreCase("string"))
            {
                log.info("AbstractLoginSj.isLogined:LoginStatusType is String ");
                isLogined = getLoginStatusByStrInSession(session, ssocfg);
            }
            if (ssocfg.getLoginStatusSessionEntityType()
                    .equalsIgnoreCase("object"))
            {
                log
                        .info("AbstractLoginSj.isLogined:getLoginStatusSessionEntityType is object ");
                isLogined = getLoginStatusByObjInSession(session, ssocfg);
            }
        }
        return isLogined;

    }

    /**
     * Overwrites userid and password whatever the outcome. Logged in means a non-empty user id;
     * the password is not checked.
     */
    private boolean getLoginStatusByStrInSession(HttpSession session,
            SystemConfigReader ssocfg)
    {
        userid = (String) session
                .getAttribute(ssocfg.getLoginStatusAttrId());
        password = (String) session.getAttribute(ssocfg
                .getLoginStatusAttrPassword());
        log.info("get login status by str In session userid ="+userid);
        log.info("get login status by str In session password =******");
        if (userid != null && !userid.equals(""))
        {

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Loads the configured class by name and calls the configured no-arg getters on the stored
     * object for id and password. getDeclaredMethod finds only methods declared on that class
     * itself, not inherited ones. With no stored object, userid and password keep their earlier
     * values.
     */
    private boolean getLoginStatusByObjInSession(HttpSession session,
            SystemConfigReader ssocfg) throws Exception
    {
        boolean isLogined = false;

        Object loginObj = session.getAttribute(ssocfg
                .getLoginStatusAttrObjName());
        log.info("get LoginStatusObj by name:"+ssocfg.getLoginStatusAttrObjName());
        if (loginObj != null)
        {
            log.info("loginObj is not null");
            Class loginClass = Class.forName(ssocfg.getLoginStatusAttrObjClass());
             
            Method mthdId = loginClass.getDeclaredMethod(ssocfg
                    .getLoginStatusAttrObj_Id());
            userid = (String) mthdId.invoke(loginObj);
            log.info("Login id is :" +userid);
            Method mthdPw = loginClass.getDeclaredMethod(ssocfg
                    .getLoginStatusAttrObj_Password());
            password= (String) mthdPw.invoke(loginObj);
            log.info("password is******");
            isLogined = userid != null && !userid.equals("");
        }
        return isLogined;
    }

    protected abstract boolean sendLoginRequest(HttpServletRequest request,
            SystemConfigReader ssocfg, String sysid) throws Exception;

    /**
     * 子系统登录失败后，是否还要继续重定向
     */
    protected boolean failContinue(SystemConfigReader ssocfg, String sysid)
            throws Exception
    {
        // Only the text true, in any letter case, allows continuing; null or any other value means
        // stop.
        String b = ssocfg.getFailContinue(sysid);
        return "true".equalsIgnoreCase(b);
    }

    /**
     * Creates and stores an empty list on first use, so later calls in the same session share that
     * one list.
     */
    private LoginedSysList getLoginedSysInfo(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        LoginedSysList loginedSys = (LoginedSysList) session
                .getAttribute("ssologinedsys");
        if (loginedSys == null)
        {
            loginedSys = new LoginedSysList();
            session.setAttribute("ssologinedsys", loginedSys);
        }
        return loginedSys;
    }

    /**
     * Web-service logins record the logout service url, name and method; all others record only
     * the logout page url.
     */
    protected void updateLoginedSysList(HttpServletRequest request,
            SystemConfigReader ssocfg, String sysId, String sessionId)
    {
        LoginedSysList loginedSys = getLoginedSysInfo(request);
        LoginedSysInfo sysInfo = new LoginedSysInfo();
        sysInfo.setSysId(sysId);
        sysInfo.setSessionId(sessionId);
        // Any login type other than webservice, compared case-insensitively, is treated as
        // page-based.
        sysInfo.setUseWebService(ssocfg.getLoginType().equalsIgnoreCase(
                "webservice"));
        if (sysInfo.isUseWebService())
        {
            sysInfo
                    .setLogoutSvcUrl(ssocfg.getLoginParam("logout-svcurl"));
            sysInfo.setLogoutSvcName(ssocfg.getLoginParam("logout-svcname"));
            sysInfo.setLogoutSvcMethod(ssocfg.getLoginParam("logout-method"));
        } else
        {
            sysInfo.setLogoutPageUrl(ssocfg.getLoginParam("logout-pageurl"));
        }
        loginedSys.addSys(sysInfo);
        log.info("updateLoginedSysList ");
    }

    public boolean doLogin(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
    	
    	String sCurrentSessionID=request.getSession().getId();
    	log.info("主系统当前的sessionID=="+sCurrentSessionID);
        // Filtering must be enabled in the configuration before any login is attempted.
        if (!SystemConfigReader.getInstance().filterIsEnabled())
        {
            throw new Exception("配置文件中未设置是否过滤选项");
        }

        //    获取子系统标识
        String sysId = request.getParameter("sysid");
        if (sysId == null || sysId.equals(""))
        {
            throw new Exception("request参数中未得到sysid属性");
        }
        //    根据系统标识加载子系统配置文件
        SystemConfigReader ssocfg = SystemConfigReader.getInstance(sysId);
    
        //    判断当前系统是否已登录，如果登录则继续进行子系统的验证操作
        if (isLogined(request, request.getSession(), ssocfg))
        {
            
        	String sMasterUrl = ""; 
        	if(request.getParameter("masterurl") != null){
	            sMasterUrl=request.getParameter("masterurl");    
        	}
            // A masterurl short-circuits the process. After a same-host check against this
            // request's URL, the browser goes back to the master page with the current session id
            // appended, and no sub-system login is sent. For example, main.jsp with session ABC
            // becomes main.jsp?JSESSIONID=ABC.
            if (!sMasterUrl.equals(""))
            {
            	if (!CommonFunc.isSameHost(sMasterUrl, request.getRequestURL().toString()))
            	{
            		throw new Exception("masterurl不在本系统上：" + sMasterUrl);
            	}
            	sMasterUrl=sMasterUrl+"?JSESSIONID="+sCurrentSessionID;
                response.sendRedirect(sMasterUrl);
                return true;
            }
            //发送验证请求
            boolean success = sendLoginRequest(request, ssocfg,
                    sysId);
            //    子应用登录失败 
            if (success == false)
            {
                // A failed login returns false without any redirect, unless failContinue is
                // configured. In that case the redirect still happens and the method later returns
                // false.
                if (!failContinue(ssocfg, sysId))
                {
                    //    登录失败后是否继续进行子应用的重定向，为false则返回
                    return false;
                }
            }
            //    成功登录后更新子应用登录信息(url,sessionId)
            if (success)
            {
                //    获取子应用登录后sessionId,
                String sessionId = request
                        .getParameter("sessionId");
                updateLoginedSysList(request, ssocfg, sysId, sessionId);
            }

            //重定向后需要的参数：
            //子应用是否已经进行过登录尝试,用于告诉子应用登录失败的原因
            int trytimes = CommonFunc.str2int(request
                    .getParameter("hastriedtologin"),0) + 1;
            // 子应用回调验证的页面的url
            String checkLoginJsp = request.getParameter("checkloginjsp");
            // trytimes is the incoming hastriedtologin value plus one, which lets the sub-system
            // tell a repeated attempt from a first one.
            String urlParam = CommonFunc.getUrlParams(request, true);
            String url="";
            if(request.getParameter("ssourl") !=null){
            	url=request.getParameter("ssourl");
            }
            String slaveUrl = ssocfg.getLoginParam("login-pageurl");
            // Both the ssourl target and the callback page must pass the same-host check against
            // the sub-system login page before any redirect is sent.
            if (!CommonFunc.isSameHost(url, slaveUrl) || !CommonFunc.isSameHost(checkLoginJsp, slaveUrl))
            {
                throw new Exception("重定向的地址不在子应用上：" + url + " " + checkLoginJsp);
            }
            if (checkLoginJsp == null || checkLoginJsp.equals(""))
            {
                String rurl=null;
                // Appends with & when url already has a query, meaning a ? with no &, or a ?
                // before the first &. For example, a.jsp?x=1 becomes a.jsp?x=1&hastriedtologin=1,
                // while a.jsp becomes a.jsp?hastriedtologin=1.
                if (url.indexOf("?") > -1 && ((url.indexOf("&") > -1 && url.indexOf("?") < url.indexOf("&")) || url.indexOf("&") ==-1))
                {
                    log.info("url contains '?', following words as query string!");
                    rurl = url+("&hastriedtologin="+trytimes+urlParam);
                }else
                {
                	rurl = url+("?hastriedtologin="+trytimes+urlParam);
                }
                log.info("AbstractLoginSJ doLogin :checkLoginJsp is null "+rurl);
                
                response.sendRedirect(rurl);
            } else
            {
                
                // With a callback page, the target url travels URL-encoded in its url parameter.
                // It is joined with ? or & depending on whether the callback already has a query.
                if (checkLoginJsp.indexOf('?') == -1)
                {
                	String rurl=checkLoginJsp+("?hastriedtologin="+trytimes+urlParam+"&url="+URLEncoder.encode(url, "UTF-8"));
                	log.info("checkLoginJsp ? is null rurl:{}", rurl);
                    response.sendRedirect(rurl);
                }else
                {
                	String rurl=checkLoginJsp+("&hastriedtologin="+trytimes+urlParam+"&url="+URLEncoder.encode(url, "UTF-8"));
                	log.info("checkLoginJsp ? is null "+rurl);
                    response.sendRedirect(rurl);
                }
                
            }
            // Returns the sub-system login result even when a redirect was sent after a failure.
            return success;

        } else
        {
            throw new Exception("主系统还未登录");
        }

    }
    
    

    /**
     * An empty result-class setting means success. Otherwise only a Boolean true from the
     * configured class's isLoginSuccess(Object[]), called with rs as its single argument, counts
     * as success.
     */
    protected boolean isLoginSuccess(SystemConfigReader ssocfg, String sysid,
            Object[] rs) throws Exception
    {
        String loginResultClass = ssocfg.getLoginResult(sysid);
        if (loginResultClass == null || loginResultClass.length() == 0)
        {
            //没有设置验证结果处理类，就认为登录成功
            return true;
        }
        Class loginClass = Class.forName(loginResultClass);
        Method method = loginClass.getDeclaredMethod("isLoginSuccess",
                Object[].class);
        Object obj = loginClass.newInstance();
        Object r = method.invoke(obj, new Object[] { rs });
        if (r == null)
            return false;
        if (r instanceof Boolean)
        {
            return (Boolean) r;
        } else
        {
            return false;
        }

    }
}
