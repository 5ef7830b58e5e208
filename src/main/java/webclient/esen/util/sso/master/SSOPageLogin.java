/*
 * Logs a slave in by posting a form to the slave's configured login page, with the slave's session
 * id sent as its JSESSIONID cookie. The response is then handed to the inherited isLoginSuccess to
 * decide whether the login worked.
 */
package webclient.esen.util.sso.master;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 页面方式登录从系统：模拟用户操作，向从系统的login-pageurl提交用户名和密码，
 * 用http header指定从系统的sessionid
 */
public class SSOPageLogin extends AbstractSSOLogin {
	
	private static Logger log = LoggerFactory.getLogger(SSOPageLogin.class);
	
	/**
	 * id and password come from the superclass. The form field names are themselves configuration:
	 * login-id "user" and login-password "pw" give a body of user=...&pw=..., with both values
	 * URL-encoded.
	 */
	protected boolean sendLoginRequest(HttpServletRequest request, SSOMasterConfig ssocfg, String sysId) throws Exception {
		String urlstr = ssocfg.getLoginParam("login-pageurl");
		log.info("login-pageurl:{}", urlstr);
		URLConnection conn = new URL(urlstr).openConnection();
		conn.setRequestProperty("Cookie", "JSESSIONID=" + request.getParameter("sessionId"));
		conn.setDoOutput(true);
		// The body must be written and closed before getInputStream, because that call sends the
		// request and reads the response.
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		try {
			out.write(ssocfg.getLoginParam("login-id") + "=" + URLEncoder.encode(id, "UTF-8")
					+ "&" + ssocfg.getLoginParam("login-password") + "=" + URLEncoder.encode(password, "UTF-8"));
		} finally {
			out.close();
		}
		InputStream in = conn.getInputStream();
		try {
			//采用config中loginresult来判断是否登录成功
			return isLoginSuccess(ssocfg, sysId, new Object[] { conn, in });
		} finally {
			in.close();
		}
	}
	
}
