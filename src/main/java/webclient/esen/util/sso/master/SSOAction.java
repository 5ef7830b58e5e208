/*
 * Entry point for a sub-system login request: it requires the sysid parameter, picks the login
 * implementation configured for that system and returns its doLogin result. The two prints only
 * write the session id and the "login" attribute to standard output.
 */
package webclient.esen.util.sso.master;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOAction {
	
	public static boolean execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		System.out.println(new StringBuffer("SSOAction执行时的sessionID==").append(request.getSession().getId()).toString());
		System.out.println(new StringBuffer("SSOAction执行时的login value==").append(request.getSession().getAttribute("login")).toString());
		
		String sysId = request.getParameter("sysid");
		if (sysId == null || sysId.equals("")) {
			throw new Exception("SSOAction中无法得到sysid值。");
		}
		SSOLogin ssoLogin = SSOLoginFactory.getSSOLogin(sysId);
		return ssoLogin.doLogin(request, response);
	}

}
