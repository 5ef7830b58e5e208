/*
 * Contract for classes that report whether a request's user is logged in.
 */
package webclient.esen.util.sso.slave;

import javax.servlet.http.HttpServletRequest;

/**
 * SSO Slave取登录状态接口
 */
public interface SSOSlaveLoginStatus {
   public boolean isLogined(HttpServletRequest request);
}
