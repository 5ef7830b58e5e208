package webclient.sso;

import java.net.URLConnection;

import webclient.esen.util.sso.master.SSOLoginResult;

/**
 * 作用对象：主系统 
 * 用于判断是否统一登陆成功归档(接收返回结果并作相应处理)
 */
public class MasterSSOLoginResult implements SSOLoginResult {

	/**
	 * @param rs rs[0] 为与从系统的 URLConnection,
	 *        用 URLConnection.getHeaderField("slave-login") 获得返回值
	 *        
	 * @return true 统一登陆成功 false 统一登陆失败
	 */
	public boolean isLoginSuccess(Object[] rs) {
		// rs must hold at least one element, and rs[0] must be a URLConnection, or an exception is
		// thrown.
		URLConnection con = (URLConnection) rs[0];

		/**
		 * 从从系统返回过来的变量名称
		 * 用 URLConnection.getHeaderField("slave-login") 获得返回值
		 */
		String result = con.getHeaderField("slave-login");

		// Case-insensitive comparison. A missing header gives null and therefore false.
		if ("ok".equalsIgnoreCase(result)) {
			//slave system validate ok ,can call other process(insert record to database.etc)			
			return true;
		} else {
			//slave system validate fail ,can call other process(insert record to database.etc)
			return false;
		}
	}
}
