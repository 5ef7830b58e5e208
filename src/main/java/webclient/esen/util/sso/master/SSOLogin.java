/*
 * Contract for an SSO login step that handles the request and response and reports success.
 */
package webclient.esen.util.sso.master;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SSOLogin {
	
	public boolean doLogin(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
}
