/*
 * Entry point for a sub-system login. It reads the sysid request parameter, gets the BaseLogin
 * class configured for that id from SubSystemLoginFactory, and returns the result of its doLogin.
 */
package webclient.subsys;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.subsys.baselogin.BaseLogin;
import webclient.subsys.baselogin.SubSystemLoginFactory;

public class SubSystemLoginAction
{

    private static Logger log = LoggerFactory.getLogger(SubSystemLoginAction.class);
   
    public static boolean execute(HttpServletRequest request, HttpServletResponse response)throws Exception            
    {
        String sysId = request.getParameter("sysid");
        log.info("" + sysId);
        // A missing or empty sysid is thrown as an exception rather than returned as false, so the
        // caller must handle it.
        if ( sysId != null && !sysId.equals("") )
        {
            //根据不同的登录验证接口加载不同的验证
           BaseLogin ssoLogin = SubSystemLoginFactory.getBsLogin(sysId);           
            return ssoLogin.doLogin(request, response);
        } else  throw new Exception("SubSystemLoginAction.execute方法： request 中 sysid为空");

    }

}
