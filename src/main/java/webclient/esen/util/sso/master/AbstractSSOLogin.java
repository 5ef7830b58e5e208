/*
 * Base for master-side single sign-on: it decides whether the user is signed in to the master
 * system, asks the subclass to log that user into a named sub-system, records the sub-system in
 * the session for later logout, and redirects the browser. doLogin drives the whole path.
 * isLogined runs first and leaves the user's id and password in instance fields, so an instance
 * carries per-request state. Login state comes from a dynamically loaded class, a string session
 * attribute or an object in the session, chosen by configuration.
 */
package webclient.esen.util.sso.master;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.esen.util.sso.LoginedSysInfo;
import webclient.esen.util.sso.LoginedSysList;
import webclient.esen.util.sso.util.ClassPathFunc;
import webclient.esen.util.sso.util.CommonFunc;
import webclient.esen.util.sso.util.SSOClassLoader;

public abstract class AbstractSSOLogin implements SSOLogin {
	
	private static Logger log = LoggerFactory.getLogger(AbstractSSOLogin.class);
	
	/**
	 * Filled by the login-status lookup in isLogined; since this is per-request data, it relies on
	 * getSSOLogin creating a new instance for each call.
	 */
	String id = "";
	String password = "";
	
	/**
	 * Dispatches on loginstatustype, ignoring case: "class" loads a status checker, "session"
	 * reads either a string pair or an object depending on the session entity type, and any other
	 * value raises an exception.
	 */
	protected boolean isLogined(HttpServletRequest request, HttpSession session, SSOMasterConfig ssocfg) throws IOException, Exception {
		boolean isLogined = false;	
		log.info("AbstractSSOLogin.isLogined -----开始判断是否已经登录-------");
		if (ssocfg.getLoginStatusType().equalsIgnoreCase("class")) {
			isLogined = getLoginStatusByClass(request, ssocfg);	
		} else if (ssocfg.getLoginStatusType().equalsIgnoreCase("session")) {
			if (ssocfg.getLoginStatusSessionEntityType().equalsIgnoreCase("string")) {
				isLogined = getLoginStatusByStrInSession(session, ssocfg);
			} else if (ssocfg.getLoginStatusSessionEntityType().equalsIgnoreCase("object")) {
				isLogined = getLoginStatusByObjInSession(session, ssocfg);
			} else {
				throw new Exception("读取配置文件ssoconfig-master.xml无法得到loginstatustype");
			}
		} else {
			throw new Exception("读取配置文件ssoconfig-master.xml无法得到loginstatustype");
		}
		return isLogined;
	}
	
	/**
	 * processClassPath picks the class path before the configured checker class is instantiated
	 * and cast to SSOMasterLoginStatus; id and password are read only when it reports a login, so
	 * on failure the fields keep whatever they held before.
	 */
	private boolean getLoginStatusByClass(HttpServletRequest request, SSOMasterConfig ssocfg) throws Exception {
		SSOClassLoader.setClassPath(processClassPath(ssocfg.getLoginStatusClassPath(), request));
		SSOMasterLoginStatus loginStatus = (SSOMasterLoginStatus)(new SSOClassLoader().getInstance(
				ssocfg.getLoginStatusClassName(), ssocfg.getLoginStatusClassCode()));
		boolean isLogined = loginStatus.isLogined(request);
		if(isLogined) {
			id = loginStatus.getId(request);
			password = loginStatus.getPassword(request);
			log.info("getLoginStatusByClass id:{}", this.id);
			log.info("getLoginStatusByClass password:{}", "******");
			
		}
		return isLogined;
	}
	
	private boolean getLoginStatusByStrInSession(HttpSession session, SSOMasterConfig ssocfg) {
		// Both attributes are cast to String, so a value of another type under those names throws
		// ClassCastException. Login is decided by id alone: a non-empty id with no password still
		// counts as logged in.
		id = (String)(session.getAttribute(ssocfg.getLoginStatusAttrId()));
		password = (String)(session.getAttribute(ssocfg.getLoginStatusAttrPassword()));
		
		log.info("getLoginStatusByStrInSession id:{}", this.id);
		log.info("getLoginStatusByStrInSession password:{}", "******");
		if (id == null || id.equals("")) {
			return false;
		} else {
			return true;
		}
	}
	
	private boolean getLoginStatusByObjInSession(HttpSession session, SSOMasterConfig ssocfg) throws Exception {		
		boolean isLogined = false;
		Object loginObj = session.getAttribute(ssocfg.getLoginStatusAttrObjName());
		log.info(new StringBuffer("get LoginStatusObj by name:").append(ssocfg.getLoginStatusAttrObjName()).toString());
		log.info(new StringBuffer("得到session中信息，sessionId==:").append(session.getId()).toString());
		// Writes every session attribute name to the log for diagnosis only; the result does not
		// depend on it.
		Enumeration e = session.getAttributeNames();
		while(e.hasMoreElements()){
			String sessionName = (String)e.nextElement();
			log.info(sessionName);
		}
		
		if (loginObj != null) {
			// The getter names come from configuration and must be declared by the configured
			// class itself, because getDeclaredMethod ignores inherited methods; each is invoked
			// with no arguments on the session object. A null or empty id gives false even when
			// the object exists.
			Class loginClass = Class.forName(ssocfg.getLoginStatusAttrObjClass());
			Method mthdId = loginClass.getDeclaredMethod(ssocfg.getLoginStatusAttrObj_Id());
			this.id = (String)(mthdId.invoke(loginObj));
			Method mthdPw = loginClass.getDeclaredMethod(ssocfg.getLoginStatusAttrObj_Password());
			this.password = (String)(mthdPw.invoke(loginObj));
			log.info(new StringBuffer("根据配置文件，得到指定用户类的用户名，密码").append(this.id).append("-----").append("******").toString());
			isLogined = (this.id!=null) && (!this.id.equals(""));
		} else {
			log.info(new StringBuffer("session 中无法得到").append(ssocfg.getLoginStatusAttrObjName()).append("的属性值").toString());
		}
		return isLogined;
	}
	
	/**
	 * A null or empty configured path falls back to the web application's full class path;
	 * otherwise the configured value is expanded by ClassPathFunc.
	 */
	private String processClassPath(String classpath, HttpServletRequest request) {
		if (classpath == null || classpath.equals("")) {
			return ClassPathFunc.getFullClassPath(
					request.getSession().getServletContext());
		} else {
			return ClassPathFunc.expandClasspath(classpath);
		}
	}
	
	/**
	 * Creates the "ssologinedsys" list on first use and stores it in the session, so SSOLogout
	 * later finds the same object under that name.
	 */
	private LoginedSysList getLoginedSysInfo(HttpServletRequest request) {
		HttpSession session = request.getSession();
		LoginedSysList loginedSys = (LoginedSysList)(session.getAttribute("ssologinedsys"));
		if (loginedSys == null) {
			loginedSys = new LoginedSysList();
			session.setAttribute("ssologinedsys", loginedSys);
		}
		return loginedSys;
	}
	
	/**
	 * loginType "webservice", in any case, stores the three logout-service parameters; any other
	 * type stores only logout-pageurl. A repeated login to the same sysId replaces the earlier
	 * entry.
	 */
	protected void updateLoginedSysList(HttpServletRequest request, 
			SSOMasterConfig ssocfg, String sysId, String sessionId) {
		LoginedSysList loginedSys = getLoginedSysInfo(request);	
		LoginedSysInfo sysInfo = new LoginedSysInfo();
		sysInfo.setSysId(sysId);
		sysInfo.setSessionId(sessionId);
		sysInfo.setUseWebService(ssocfg.getLoginType().equalsIgnoreCase("webservice"));
		if (sysInfo.isUseWebService()) {
			sysInfo.setLogoutSvcUrl(ssocfg.getLoginParam("logout-svcurl"));
			sysInfo.setLogoutSvcName(ssocfg.getLoginParam("logout-svcname"));
			sysInfo.setLogoutSvcMethod(ssocfg.getLoginParam("logout-method"));
		} else {
			sysInfo.setLogoutPageUrl(ssocfg.getLoginParam("logout-pageurl"));
		}
		loginedSys.addSys(sysInfo);
		log.info("updateLoginedSysList   更新了系统信息列表");
	}
	
	/**
	 * With no result class configured for sysid, every login counts as a success. Otherwise the
	 * class is created through its no-argument constructor and its own declared
	 * isLoginSuccess(Object[]) is called; a null or non-Boolean return counts as failure.
	 */
	protected boolean isLoginSuccess(SSOMasterConfig ssocfg, 
			String sysid, Object[] rs) throws Exception {
		String loginResultClass = ssocfg.getLoginResult(sysid);
		if (loginResultClass == null || loginResultClass.length() == 0) {
			return true;
		} else {
			Class loginClass = Class.forName(loginResultClass);
			Method method = loginClass.getDeclaredMethod("isLoginSuccess", Object[].class);
			Object obj = loginClass.newInstance();
			// Wrapping rs in a new Object[] keeps invoke from spreading the array's elements into
			// separate arguments.
			Object r = method.invoke(obj,new Object[]{rs});
			if(r == null){
				return false;
			}else{
				if(r instanceof Boolean){
					return ((Boolean)r).booleanValue();
				}else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Only the text "true", ignoring case, allows continuing; null or any other value means stop.
	 */
	protected boolean failContinue(SSOMasterConfig ssocfg, String sysid) throws Exception {
		String b = ssocfg.getFailContinue(sysid);
		return "true".equalsIgnoreCase(b);
	}
	
	
	protected abstract boolean sendLoginRequest(HttpServletRequest request, SSOMasterConfig ssocfg, String sysId) throws Exception;
	
	
	//判断用户是否已登录主系统，已登录则向子系统发送登录请求，然后重定向到checkloginjsp或目标url
	public boolean doLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!SSOMasterConfig.getInstance().filterIsEnabled()){
			throw new Exception("判断系统配置表是否进行了过滤配置");
		}
		String sysId = request.getParameter("sysid");
		if (sysId == null || sysId.equals("")) {
			throw new Exception("系统ID没有传过来。");
		}
		
		SSOMasterConfig ssocfg = SSOMasterConfig.getInstance(sysId);
		if (isLogined(request, request.getSession(), ssocfg)) {
			boolean success = sendLoginRequest(request, ssocfg, sysId);
			
			// After a failed sub-login, doLogin returns false without redirecting unless
			// failcontinue is set; in that case it still redirects but skips recording the
			// sub-system, so logout will not contact it.
			if (!success && !failContinue(ssocfg, sysId)) {
				return false;
			}
			
			if (success) {
				String sessionId = request.getParameter("sessionId");
				//更新系统登陆列表，用于统一登出处理
				this.updateLoginedSysList(request,ssocfg, sysId, sessionId);
			} 
				
			// Counts redirect attempts: hastriedtologin=2 becomes 3, and with str2int's default of
			// 0 a first attempt gets 1.
			int trytimes = CommonFunc.str2int(request.getParameter("hastriedtologin"), 0) + 1;
			String checkLoginJsp = request.getParameter("checkloginjsp");
			String urlParam = CommonFunc.getUrlParams(request, true);
			String url = request.getParameter("ssourl");
			log.info(new StringBuffer("urlParam==[")
							.append(urlParam).append("],checkLoginJsp==[")
							.append(checkLoginJsp).append("],ssourl==[")
							.append(url).append("]").toString());
			// ssourl takes priority; the url parameter is only a fallback.
			if (url == null || url.length() == 0) {
				url = request.getParameter("url");
			}
			String slaveUrl = ssocfg.getLoginParam("login-pageurl");
			// Both the target url and checkLoginJsp must be on the same host as the sub-system's
			// login page, otherwise the redirect is refused with an exception.
			if (!CommonFunc.isSameHost(url, slaveUrl) || !CommonFunc.isSameHost(checkLoginJsp, slaveUrl)) {
				throw new Exception("重定向的地址不在从系统上：" + url + " " + checkLoginJsp);
			}
			
			// Three redirect shapes: without checkLoginJsp the browser goes straight to url;
			// otherwise url is passed URL-encoded to checkLoginJsp, joined with "?" or "&"
			// depending on whether it already has a query. Example: "/check.jsp" with trytimes 1
			// gives "/check.jsp?hastriedtologin=1" + urlParam + "&url=" + encoded url.
			if (checkLoginJsp == null || checkLoginJsp.equals("")) {
				String rurl = new StringBuffer()
					.append(url).append("?hastriedtologin=")
					.append(trytimes).append(urlParam).toString();
				response.sendRedirect(rurl);
			} else if (checkLoginJsp.indexOf('?') == -1) {
				log.info(new StringBuffer("urlParam==[")
					.append(urlParam).append("],checkLoginJsp==[")
					.append(checkLoginJsp).append("],ssourl==[")
					.append(url).append("]").toString());
				String rurl = new StringBuffer()
					.append(checkLoginJsp).append("?hastriedtologin=")
					.append(trytimes).append(urlParam).append("&url=")
					.append(URLEncoder.encode(String.valueOf(url), "UTF-8")).toString();
				response.sendRedirect(rurl);
			} else {
				String rurl = new StringBuffer()
					.append(checkLoginJsp).append("&hastriedtologin=")
					.append(trytimes).append(urlParam).append("&url=")
					.append(URLEncoder.encode(String.valueOf(url), "UTF-8")).toString();
				response.sendRedirect(rurl);
			}
			// Returning success means a continue-after-failure path still reports false even
			// though it redirected.
			return success;
		} else {
			throw new Exception("用户没有成功登录到BI系统.");
		}
	}
	
}
