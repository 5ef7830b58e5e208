/*
 * Logs a user into a subsystem by posting the configured login id and password as a form to
 * login-pageurl, with the caller's sessionId request parameter sent as a JSESSIONID cookie, then
 * returns what isLoginSuccess decides from the connection and its response stream.
 */
package webclient.subsys.util;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.subsys.baselogin.AbstractLoginSJ;

public class PageLogin extends AbstractLoginSJ
{
	private static Logger log = LoggerFactory.getLogger(PageLogin.class);

	protected boolean sendLoginRequest(HttpServletRequest request,SystemConfigReader ssocfg,String sysid) throws Exception
	{
		//这种模式,采用模拟用户操作的方式直接调用指定的<login-pageurl>
		String urlstr=ssocfg.getLoginParam("login-pageurl");log.info("login-pageurl:{}", urlstr);
		//使用http header方式指定sessionid
		URL url;
		URLConnection conn;
		try{
			url = new URL(urlstr);
			conn = url.openConnection();
		}
		catch(Exception e)
		{
			throw new Exception("\u6253\u5f00\u7cfb\u7edf\u6307\u5b9a\u7684\u5730\u5740\u5931\u8d25\uff0c\u5730\u5740\u4e3a\uff1a"+urlstr);
		}
		String sessionId = request.getParameter("sessionId");
		log.info("\u6307\u5b9a\u7684sessionId2:" + sessionId);
		// Set before getOutputStream, which connects; request headers can't be changed after that.
		conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);

		conn.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		// Parameter names come from login-id and login-password; with login-id uid and user a b,
		// the URL-encoded body begins uid=a+b&.
		String loginparams = ssocfg.getLoginParam("login-id")+"="+URLEncoder.encode(userid, "UTF-8")+
							 "&"+ssocfg.getLoginParam("login-password")+"="+URLEncoder.encode(password, "UTF-8");
		log.info("\u767b\u5f55\u53c2\u6570\u4e3a\uff1aloginparams:"+ssocfg.getLoginParam("login-id")+"="+userid+
				 "&"+ssocfg.getLoginParam("login-password")+"=******");
		try{
			out.write(loginparams);
			out.flush();
		}finally{
			out.close();
		}
		// Closed once isLoginSuccess returns or throws, so the check must read the response within
		// that call.
		InputStream in = conn.getInputStream();
		try{
			return isLoginSuccess(ssocfg,sysid,new Object[]{ conn,in });//采用config中loginresult来判断是否登录成功
		}finally{
			in.close();
		}
	}
}
