/*
 * Creates the SSOLogin implementation named in the system's configuration, building a new instance
 * through its no-argument constructor on each getSSOLogin call.
 */
package webclient.esen.util.sso.master;

import javax.xml.parsers.FactoryConfigurationError;

public class SSOLoginFactory {
	
	private static SSOLogin ssoLogin;
	
	private SSOLoginFactory() {
		
	}

	/**
	 * A new instance per call matters for implementations such as AbstractSSOLogin, which keep
	 * per-request id and password in fields.
	 */
	public static SSOLogin getSSOLogin(String sysId) throws FactoryConfigurationError, Exception {		
		SSOMasterConfig ssocfg = SSOMasterConfig.getInstance(sysId);
		return (SSOLogin)(Class.forName(ssocfg.getLoginClass()).newInstance());
	}
	
	
	private static synchronized void _initSSOLogin(String sysId) throws FactoryConfigurationError, Exception {
		if (ssoLogin == null ) {
			SSOMasterConfig ssocfg = SSOMasterConfig.getInstance(sysId);
			ssoLogin = (SSOLogin)(Class.forName(ssocfg.getLoginClass()).newInstance());
		}
	}
	
}
