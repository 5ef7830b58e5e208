/*
 * Servlet filter that, on a request matching the master system's configured logout URL, logs the
 * user out of every recorded sub-system and then always passes the request down the chain.
 * Configuration is read on the first request and cached in the filter's fields. Errors from
 * reading the configuration or from logging out are printed and swallowed, so the chain still
 * runs.
 */
package webclient.esen.util.sso.master;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.esen.util.sso.util.CommonFunc;

public class LogoutFilter  implements Filter{
	
	private static Logger log = LoggerFactory.getLogger(LogoutFilter.class);
	
	private String filteredUrl  = "";
	
	/**
	 * Each row is a name/value pair the request must carry; with no rows, only the path has to
	 * match.
	 */
	private String[][] urlParams = new String[0][0];
	
	private boolean enableFilter=false;
	
	private boolean isinit=false;
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
					
		try {
			initConfig();
			if( enableFilter && matchLogoutURL((HttpServletRequest) request)){				
	            new SSOLogout().doLogout((HttpServletRequest) request);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		chain.doFilter(request, response);
	}
	
	private boolean matchLogoutURL(HttpServletRequest request){
        // The compared path is servlet path plus path info, without context path or query string.
        // The path match ignores case, but parameter values must match exactly. Example: logout
        // URL "/logout.do?act=out" matches "/logout.do?act=out&x=1" but not "/logout.do".
        String uri = new StringBuffer()
        	.append(request.getServletPath())
        	.append(request.getPathInfo()!=null? request.getPathInfo():"").toString();
        log.debug("uri:{}", uri);
        if(!filteredUrl.equalsIgnoreCase(uri)){
        	return false;
        }
        for(int i=0 ; i<urlParams.length;i++){
        	if(request.getParameter(urlParams[i][0])==null||
        		!request.getParameter(urlParams[i][0]).equals(urlParams[i][1])){    	
        		return false;      	
        	}
        }
        return true;        
  }
	
	public void initConfig() throws ServletException{
		// isinit is set only after a successful read, so a failing configuration is read again on
		// each request.
		if(isinit){
			return;
		}
		try {
			SSOMasterConfig ssoCfg = SSOMasterConfig.getInstance();
			String masterLogoutUrl = ssoCfg.getMasterLogoutUrl();
			
			this.initFilteredUrl(masterLogoutUrl);
			enableFilter=ssoCfg.filterIsEnabled();
			log.info("logouturl:{}",masterLogoutUrl);
			log.info("enableFilter:{}",String.valueOf(enableFilter));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException("读取主系统配置文件失败："+e.getMessage());
		}
		isinit=true;
	}
	
	/**
	 * logouturl 的格式 urlpath[?param1=val1&param2=val2]
	 * 
	 * @param url
	 */
	private void initFilteredUrl(String url){
		if(CommonFunc.isNull(url)) return ;
		int index;		
		if((index=url.indexOf('?'))!=-1){
			this.initUrlParams(url.substring(index+1));
			url=url.substring(0, index);
		}
		this.filteredUrl=url;
	}
	
	private void initUrlParams(String str){
		if(CommonFunc.isNull(str)) return;
		String[] params=str.split("&");
		this.urlParams=new String[params.length][2];
		for(int i=0;i<urlParams.length;i++){
			// Splitting on "=" gives a name/value row, so "act=out" becomes {"act", "out"}.
			this.urlParams[i] = params[i].split("=");
		}
	}
	
	public void destroy() {
		
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
}
