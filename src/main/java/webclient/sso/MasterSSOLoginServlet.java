/*
 * Serves GET and POST the same way: it prints the session id and the "login" session attribute to
 * standard output, then passes the request to SSOAction.execute. An exception from that path is
 * printed and answered with HTTP 500.
 */
package webclient.sso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webclient.esen.util.sso.master.SSOAction;

public class MasterSSOLoginServlet extends HttpServlet {
	private static final long serialVersionUID = -5495361511009998202L;

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try{
			// getSession() creates a session when the request has none.
			System.out.println("SSOAction执行时的sessionID=="+req.getSession().getId());
			System.out.println("SSOAction执行时的login value=="+req.getSession().getAttribute("login"));
			// Exceptions are printed and not rethrown; the answer is then an error status.
			SSOAction.execute(req,res);
		}catch(Exception e){
			e.printStackTrace();
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	private void forward(HttpServletRequest req,HttpServletResponse res,String page) throws ServletException, IOException{
		RequestDispatcher dispt=req.getRequestDispatcher(page);
		dispt.forward(req,res);
	}
	
	/**
	 * Returns the full printed stack trace as text, decoded with the platform default charset;
	 * null input gives null.
	 */
	public static final String exception2str(Throwable e) {
		if(e==null){
			return null;
		}
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
		PrintStream ps=new PrintStream(bo);
		e.printStackTrace(ps);
		return new String(bo.toByteArray());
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
		// Any non-null value under "login" counts as logged in.
		if(req.getSession().getAttribute("login")!=null){
		   return true;
		}
		return false;
	}	
}
