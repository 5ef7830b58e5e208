/*
 * Pluggable check that decides from a login call's results whether that login succeeded.
 */
package webclient.esen.util.sso.master;

public interface SSOLoginResult {
	
	public boolean isLoginSuccess(Object[] rs);
	
}
