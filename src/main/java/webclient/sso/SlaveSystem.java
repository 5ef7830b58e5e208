/*
 * Puts a MasterLogin into the HTTP session, or removes it, under the attribute name that the
 * SSOMasterConfig singleton supplies. Errors are printed instead of thrown.
 */
package webclient.sso;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.esen.util.sso.master.SSOMasterConfig;

/**
 * 从系统端登陆类 
 * 用于记录主系统用户登陆后的信息 (即获得登陆用户的用户名,密码等)
 * 以及登出从系统
 */
public class SlaveSystem {
	private static Logger logger = LoggerFactory.getLogger(SlaveSystem.class);
	
	/**
	 * 主系统登陆后记录用户信息并在request的session中加入登陆状态属性便于跳转验证
	 * 
	 * @param req
	 * @param userid
	 * @param password
	 * @return boolean 
	 */
	public static boolean login(HttpServletRequest req, String userid, String password) {
		try{
			//以下为记录主系统登陆用户信息
			MasterLogin masterLogin = new MasterLogin(userid, password);
			// The key comes from the config, so it must match the name the master side checks;
			// getSession() creates a session if needed.
			req.getSession().setAttribute(SSOMasterConfig.getInstance().getLoginStatusAttrObjName(), masterLogin);
			logger.info("向req.getSession()sessionID=="+req.getSession().getId()
					+"写入变量"+SSOMasterConfig.getInstance().getLoginStatusAttrObjName()
					+"向req.getSession()写入变量的值"+masterLogin.getId());
			// True only after the attribute is stored; any exception before this is printed and
			// gives false.
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 登出从系统
	 * @param req
	 */
	public static void logOut(HttpServletRequest req){
		try{
		   // Removing an attribute that is not present does nothing; failures are printed and not
		   // passed on.
		   req.getSession().removeAttribute(SSOMasterConfig.getInstance().getLoginStatusAttrObjName());
		}catch(Exception e){
		   e.printStackTrace();
		}
	}

}
