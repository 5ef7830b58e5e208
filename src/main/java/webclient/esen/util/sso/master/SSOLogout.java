/*
 * Logs the user out of every sub-system recorded in the session, replaying each one's session id
 * as a JSESSIONID cookie against either a logout page or a web-service method called through an
 * XFire client, then removing the entry. Failures inside a single logout call are printed and
 * skipped. Entries lacking required fields are removed without any call being made.
 */
package webclient.esen.util.sso.master;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.client.Client;

import webclient.esen.util.sso.LoginedSysInfo;
import webclient.esen.util.sso.LoginedSysList;
import webclient.esen.util.sso.util.CommonFunc;

public class SSOLogout {
	
	public void doLogout(HttpServletRequest request) throws Exception {
		LoginedSysList sysList = getLoginedSysInfo(request);
		// Looping over a copied id array lets entries be removed from the list during the loop.
		String[] sysIds = sysList.getLoginedSysIds();
		for (int i = 0; i < sysIds.length; i++) {
			LoginedSysInfo sysInfo = sysList.getSysInfo(sysIds[i]);
			if (sysInfo.isUseWebService()) {
				logoutByWebService(sysInfo);
			} else {
				logoutByPageUrl(sysInfo);
			}
			sysList.removeSys(sysIds[i]);
		}
	}
	
	private LoginedSysList getLoginedSysInfo(HttpServletRequest request) {
		HttpSession session = request.getSession();
		LoginedSysList loginedSys = (LoginedSysList)(session.getAttribute("ssologinedsys"));
		// When no list is recorded, an empty one turns the loop into a no-op, and nothing is
		// stored in the session.
		return loginedSys != null ? loginedSys : new LoginedSysList();
	}
	
	private void logoutByPageUrl(LoginedSysInfo sysInfo) throws Exception {
		String sessionId = sysInfo.getSessionId();
		String pageUrl = sysInfo.getLogoutPageUrl();
		if (CommonFunc.isNull(sessionId) || CommonFunc.isNull(pageUrl)) {
			return;
		}
		
		URL url;
		HttpURLConnection conn;
		try {
			url = new URL(pageUrl);
			conn = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Sending the sub-system's session cookie makes the request act within that user's session
		// on the sub-system.
		conn.setRequestProperty("Cookie", new StringBuffer("JSESSIONID=").append(sessionId).toString());
		conn.connect();
		try {
			// Opening the input stream waits for the response, so the page request completes
			// before disconnect; errors from it are only printed.
			conn.getInputStream().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		conn.disconnect();
	}
	
	private void logoutByWebService(LoginedSysInfo sysInfo) {
		String sessionId = sysInfo.getSessionId();
		String svrUrl = sysInfo.getLogoutSvcUrl();
		String svrName = sysInfo.getLogoutSvcName();
		String svrMethod = sysInfo.getLogoutSvcMethod();
		if (CommonFunc.isNull(sessionId) || CommonFunc.isNull(svrUrl)
				|| CommonFunc.isNull(svrName) || CommonFunc.isNull(svrMethod)) {
			return;
		}
		
		try {
			Client client = new Client(new URL(svrUrl));
			Map headers = new HashMap();    
			headers.put("Cookie", new StringBuffer("JSESSIONID=").append(sessionId).toString());
			// The custom header map carries the session cookie; the configured method is invoked
			// with no arguments.
			client.setProperty("http.custom.headers.map", headers);
			client.invoke(svrMethod, new Object[] {});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
