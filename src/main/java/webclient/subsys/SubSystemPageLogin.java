/*
 * Page-based sub-system login. It posts the master user's id and password as a form to the
 * sub-system's configured login page and judges success from the response. sendLoginRequest uses
 * the userid and password fields that the inherited isLogined fills, so it depends on doLogin
 * calling isLogined first. It hands the open connection and its input stream to isLoginSuccess,
 * which may delegate to a configured result class.
 */
package webclient.subsys;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.subsys.baselogin.AbstractLoginSJ;
import webclient.subsys.util.SystemConfigReader;

public class SubSystemPageLogin extends AbstractLoginSJ
{
    private static Logger log = LoggerFactory.getLogger(SubSystemPageLogin.class);
    
    /**
     * Loads the configured result class by name, creates it with its no-arg constructor and calls
     * its isLoginSuccess(Object[]) with rs. Only a Boolean result counts, so null or any other
     * type means failure.
     */
    protected boolean isLoginSuccess(SystemConfigReader ssocfg, String sysid,
            Object[] rs) throws Exception
    {
        String loginResultClass = ssocfg.getLoginResult(sysid);
        if (loginResultClass == null || loginResultClass.length() == 0)
        {
            // 没有设置验证结果处理类，就认为登录成功
            return true;
        }
        Class loginClass = Class.forName(loginResultClass);
        Method method = loginClass.getDeclaredMethod("isLoginSuccess",
                Object[].class);
        Object obj = loginClass.newInstance();
        // rs is wrapped in a further array so that invoke passes it as the single Object[]
        // argument instead of spreading its elements.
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
    
    protected boolean sendLoginRequest(HttpServletRequest request,
            SystemConfigReader ssocfg, String sysid) throws Exception
    {
        String urlStr = ssocfg.getLoginParam("login-pageurl");
        log.info("send to sybsuster background  subsys url is:" + urlStr);

        URLConnection conn = null;
        try
        {
            URL url = new URL(urlStr);
            conn = url.openConnection();
        } catch (Exception e)
        {
            throw new Exception("子应用打开登录首页错误 ");
        }

        // Forwards the sessionId request parameter as the JSESSIONID cookie, so the sub-system
        // login runs in that session.
        String sessionId = request.getParameter("sessionId");
        conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        conn.setRequestProperty("currentUser", "00012");

        conn.setDoOutput(true);
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(),
                "UTF-8");
        // The body has the form idField=userid&passwordField=password, with the field names taken
        // from config and the values URL-encoded. For example, field uid and user "a b" give
        // uid=a+b.
        String loginParams = ssocfg.getLoginParam("login-id") + "="
                + URLEncoder.encode(this.userid, "UTF-8") + "&" + ssocfg.getLoginParam("login-password")
                + "=" + URLEncoder.encode(this.password, "UTF-8");
        log.info("write to  addrescolumn url is   " + ssocfg.getLoginParam("login-id") + "=" + this.userid);
        out.write(loginParams);
        out.flush();
        out.close();

        // Reading the input stream sends the request. The stream is closed in finally even when
        // the result check throws.
        InputStream in = conn.getInputStream();
        try
        {
            return isLoginSuccess(ssocfg, sysid, new Object[] { conn, in });
        } finally
        {
            in.close();
        }
    }
}
