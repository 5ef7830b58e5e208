/*
 * Guards each request for single sign-on, either passing it down the chain or answering with a
 * redirect. A request passes when SSOSlaveConfig disables the filter, when the user counts as
 * logged in, or when its path matches a pattern read in init. Login status comes from a session
 * attribute, from a reflective getter on a session object, or from an SSOSlaveLoginStatus class
 * loaded through SSOClassLoader. Otherwise the client is sent to the master login action, after
 * one bounce to settle a new session.
 */
package webclient.esen.util.sso.slave;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.esen.util.sso.util.ClassPathFunc;
import webclient.esen.util.sso.util.CommonFunc;
import webclient.esen.util.sso.util.SSOClassLoader;

/**
 * 登录状态检测过滤器，初始化参数notCheckURLList用于设置不需要检测的URL列表,URL之间用分号分隔。如/eap/login.jsp;/ly/login.jsp
 * 注意：notCheckURLList里的URL不包含主机名和应用上下文路径
 */
public class CheckLoginFilter implements Filter {
   static private Logger log = LoggerFactory.getLogger(CheckLoginFilter.class);
   protected FilterConfig filterConfig = null;

   // 不需要检测的URL列表
   private List notCheckURLList = new ArrayList();

   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;
      // getSession() creates a missing session, so a first visit reaches the redirect through
      // isNew().
      HttpSession session = request.getSession();
      boolean passThrough = false;
      try {
         SSOSlaveConfig ssocfg = SSOSlaveConfig.getInstance();
         // The checks short-circuit in order. A disabled filter skips the login check, and the
         // login check runs before the exclusion list, so a bad loginstatustype throws even for
         // excluded paths.
         if (!ssocfg.filterIsEnabled() || isLogined(request, session, ssocfg) || isInNotCheckURLList(request)) {
            passThrough = true;
         } else {
            if (!response.containsHeader("P3P")) {
               // 解决IE无法写Cookie的问题，默认IE处于隐私模式，将不能写cookie  need add compact policy so its cookies to not be rejected
               response.setHeader("P3P", "CP=\"IDC DSP COR CURa ADMa OUR IND PHY ONL COM STA\"");
            }
            // The client has not yet returned a new session's id, so the request is redirected
            // once to the same URL. The forgetjsessionid=true marker prevents a loop if the
            // session is still new on return.
            if ((session == null || session.isNew()) && !"true".equals(request.getParameter("forgetjsessionid"))) {
               String rurl = new StringBuffer().append(request.getRequestURL()).append("?forgetjsessionid=true").append(CommonFunc.getUrlParams(request, true)).toString();
               log.debug("rurl:{}", rurl);
               response.sendRedirect(rurl);
            } else {
               // The count is parsed with 0 as fallback and forwarded to the master unchanged, so
               // only an incoming hastriedtologin of 2 or more ends at the error page.
               int trytimes = CommonFunc.str2int(request.getParameter("hastriedtologin"), 0);
               if (trytimes > 1) {
                  String errorPage = ssocfg.getLoginErrorPage();
                  log.debug("errorPage:{}", errorPage);
                  response.sendRedirect(errorPage);
               } else {
                  String urlParam = CommonFunc.getUrlParams(request, true);
                  // Appends the session id, the configured sysid and the attempt count, then, as
                  // ssourl, the request URL followed by its parameters.
                  String redirect = new StringBuffer(ssocfg.getMasterAction()).append("?sessionId=").append(getRequestedSessionId(request)).append("&sysid=").append(ssocfg.getSystemId()).append("&hastriedtologin=").append(trytimes).append("&ssourl=").append(request.getRequestURL()).append(urlParam).toString();
                  log.debug("urlParam {}, redirect {}.", urlParam, redirect);
                  response.sendRedirect(redirect);
               }
            }
         }
      }
      catch (Exception ex) {
         java.util.logging.Logger.getLogger(CheckLoginFilter.class.getName()).log(Level.SEVERE, null, ex);
         throw new ServletException(ex);
      }
      // Runs outside the try block, so exceptions from later filters or the servlet propagate
      // unwrapped.
      if (passThrough && filterChain != null) {
         filterChain.doFilter(servletRequest, servletResponse);
      }
   }

   /**
    * Takes the first JSESSIONID cookie, else the id the container saw on the request, which is
    * null when the client sent none.
    */
   private String getRequestedSessionId(HttpServletRequest request) {
      Cookie[] cookies = request.getCookies();
      for (int i = 0; cookies != null && i < cookies.length; i++) {
         Cookie ck = cookies[i];
         if ("JSESSIONID".equals(ck.getName())) {
            return ck.getValue();
         }
      }
      return request.getRequestedSessionId();
   }

   public void destroy() {
   }

   /**
    * StringTokenizer drops empty tokens, so "/a;;/b" gives two entries. Clearing first stops a
    * repeated init from duplicating entries, and a missing parameter leaves the list unchanged.
    */
   public void init(FilterConfig filterConfig) throws ServletException {
      this.filterConfig = filterConfig;
      String notCheckURLListStr = filterConfig.getInitParameter("notCheckURLList");
      log.debug("notCheckURLList:{}", notCheckURLListStr);
      if (notCheckURLListStr != null) {
         StringTokenizer st = new StringTokenizer(notCheckURLListStr, ";");
         notCheckURLList.clear();
         while (st.hasMoreTokens()) {
            notCheckURLList.add(st.nextToken());
         }
      }
   }

   private boolean isInNotCheckURLList(HttpServletRequest request) {
      // Path inside the application, without host or context path: the servlet path plus any path
      // info, so servlet path /eap/login.jsp with no path info stays /eap/login.jsp.
      String uri = new StringBuffer(request.getServletPath()).append(request.getPathInfo() != null ? request.getPathInfo() : "").toString();
      for (int i = 0; i < notCheckURLList.size(); i++) {
         if (CommonFunc.matchURL((String) notCheckURLList.get(i), uri)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Both settings compare case-insensitively. Absent values read as empty strings and so land in
    * the throwing branches.
    */
   private boolean isLogined(HttpServletRequest request, HttpSession session, SSOSlaveConfig ssocfg) throws IOException, Exception {
      boolean isLogined = false;
      if (ssocfg.getLoginStatusType().equalsIgnoreCase("class")) {
         isLogined = getLoginStatusByClass(request, ssocfg);
      } else if (ssocfg.getLoginStatusType().equalsIgnoreCase("session")) {
         if (ssocfg.getLoginStatusSessionEntityType().equalsIgnoreCase("string")) {// 把登录状态信息id放到session中
            isLogined = getLoginStatusByStrInSession(session, ssocfg);
         } else if (ssocfg.getLoginStatusSessionEntityType().equalsIgnoreCase("object")) {// 把登录状态信息封装成对象放到了session中
            isLogined = getLoginStatusByObjInSession(session, ssocfg);
         } else {
            throw new Exception("ssoconfig-slave.xml文件中没有正确配置session中存放的登录信息的类型，应为string或object");
         }
      } else {
         throw new Exception("ssoconfig-slave.xml文件中没有正确配置取登录状态的类型,应为class或session");
      }
      return isLogined;
   }

   /**
    * Calls, by reflection, the no-argument method named by loginstatus-obj-id on the object stored
    * under loginstatus-obj-name. getDeclaredMethod sees only methods declared by the configured
    * class itself, and the result must be a String.
    */
   private boolean getLoginStatusByObjInSession(HttpSession session, SSOSlaveConfig ssocfg) throws Exception {
      boolean isLogined = false;
      Object loginObj = session.getAttribute(ssocfg.getLoginStatusAttrObjName());
      if (loginObj != null) {
         Class loginClass = Class.forName(ssocfg.getLoginStatusAttrObjClass());
         Method mthd = loginClass.getDeclaredMethod(ssocfg.getLoginStatusAttrObj_Id());
         String id = (String) mthd.invoke(loginObj);
         isLogined = id != null && !id.equals("");
      }
      return isLogined;
   }

   /**
    * A non-String value under this attribute fails the cast and surfaces from doFilter as a
    * ServletException.
    */
   private boolean getLoginStatusByStrInSession(HttpSession session, SSOSlaveConfig ssocfg) {
      String attrId = (String) session.getAttribute(ssocfg.getLoginStatusAttrId());
      if ((attrId != null) && (!attrId.equals(""))) {
         return true;
      }
      return false;
   }

   /**
    * The static class path is set before the loader is created, and the loaded class must
    * implement SSOSlaveLoginStatus.
    */
   private boolean getLoginStatusByClass(HttpServletRequest request, SSOSlaveConfig ssocfg) throws Exception, IOException {
      SSOClassLoader.setClassPath(processClassPath(ssocfg.getLoginStatusClassPath(), request));
      SSOSlaveLoginStatus loginStatus = (SSOSlaveLoginStatus) new SSOClassLoader().getInstance(ssocfg.getLoginStatusClassName(), ssocfg.getLoginStatusClassCode());
      return loginStatus.isLogined(request);
   }

   /**
    * An empty or missing loginstatus-classpath falls back to the servlet context's full class
    * path.
    */
   private String processClassPath(String classpath, HttpServletRequest request) {
      if (classpath == null || classpath.equals("")) {
         return ClassPathFunc.getFullClassPath(request.getSession().getServletContext());
      }
      return ClassPathFunc.expandClasspath(classpath);
   }
}
