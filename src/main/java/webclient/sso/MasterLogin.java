/*
 * Holds a master user's id and password as a serializable pair that cannot be changed once built;
 * servlets and tests read it from the session attribute login.
 */
package webclient.sso;

import java.io.Serializable;

/**
 * 主系统登陆用户信息，登陆后存放在session的login属性中
 */
public class MasterLogin implements Serializable {
	private static final long serialVersionUID = -3010716744355787406L;

	private String id;
	private String password;

	public MasterLogin(String id, String password) {
		this.id = id;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}
}
