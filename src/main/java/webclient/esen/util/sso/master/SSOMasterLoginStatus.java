/*
 * Contract the master uses to ask, for each request, whether a user is logged in and with which id
 * and password.
 */
package webclient.esen.util.sso.master;

import javax.servlet.http.HttpServletRequest;

/**
 * SSO Master取登录状态接口
 */
public interface SSOMasterLoginStatus {
	
	public boolean isLogined(HttpServletRequest request);
	
	public String getId(HttpServletRequest request);
	
	public String getPassword(HttpServletRequest request);
	
}
