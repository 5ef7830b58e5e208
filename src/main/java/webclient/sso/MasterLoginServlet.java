package webclient.sso;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 主系统 登陆 Servlet
 * 
 * 1.没有action参数时,先登出再登陆,登陆成功会跳转到登陆成功界面
 * 2.如果已经登陆,则转向到登陆成功界面
 * 3.登出会,页面跳转到登陆界面
 */
public class MasterLoginServlet extends HttpServlet {
	private static final long serialVersionUID = 3384552953634572539L;

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * An empty action logs out before logging in, so a failed attempt leaves no earlier login in
	 * the session. Any other action value only redirects by the current state.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String action = req.getParameter("action");
		if(action==null||action.length()==0){
			logout(req, res);
			login(req, res);
		}else if("logout".equalsIgnoreCase(action)){
			logout(req, res);
		}	
		
		// The redirect depends only on the session attribute, not on whether this request logged
		// in.
		if(isLogin(req)){
			res.sendRedirect("loginsuccess.html"); // 登陆成功
		}else{
			res.sendRedirect("index.html");
		}
	}
	
	/**
	 * 登陆到主系统
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	private void login(HttpServletRequest req, HttpServletResponse res) throws IOException{
		String id = req.getParameter("id");
		String pw = req.getParameter("pw");
		if(doLogin(id, pw)){
			MasterLogin masterLogin = new MasterLogin(id, pw);
			// The "login" name must match the one used by logout and isLogin.
			req.getSession().setAttribute("login", masterLogin);
		}
	}
	
	/**
	 * 从主系统中登出
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	private void logout(HttpServletRequest req, HttpServletResponse res) throws IOException{
		// getSession() creates a session when none exists.
		req.getSession().removeAttribute("login");
	}
	
	/**
	 * 登陆验证判断
	 * 
	 * 用户名和密码在web.xml的init-param中配置: id(admin), passwords(逗号分隔, admin,admin1)
	 * @param id
	 * @param pw
	 * @return true 登陆成功, false 登陆失败
	 */
	private boolean doLogin(String id, String pw){
		// Null id or pw never matches, because equals is called on the configured values.
		if(getInitParameter("id").equals(id)&&
			Arrays.asList(getInitParameter("passwords").split(",")).contains(pw)){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否已经登陆归档
	 * 
	 * true 已登陆, false 未登陆
	 * 
	 * @param req
	 * @return boolean
	 */
	private boolean isLogin(HttpServletRequest req){
		if(req.getSession().getAttribute("login")!=null){
		   return true;
		}
		return false;
	}
}
