/*
 * Serializable map of logged-in sub-systems keyed by system id, kept in the HTTP session; adding
 * an entry with an id already present replaces the earlier one.
 */
package webclient.esen.util.sso;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LoginedSysList implements Serializable {

	private static final long serialVersionUID = -5240465118756945651L;
	
	Map sysMap = new HashMap();
	
	
	/**
	 * Returns a copied array of ids, so callers may remove entries while looping over it.
	 */
	public String[] getLoginedSysIds() {
		String[] sysIds = new String[sysMap.keySet().size()];
		sysMap.keySet().toArray(sysIds);
		return sysIds;
	}
	
	public void addSys(LoginedSysInfo sysInfo) {
		sysMap.put(sysInfo.getSysId(), sysInfo);
	}
	
	public void removeSys(String sysId) {
		sysMap.remove(sysId);
	}
	
	public LoginedSysInfo getSysInfo(String sysId) {
		return (LoginedSysInfo)(sysMap.get(sysId));
	}
	
	public void clear() {
		sysMap.clear();
	}
	
}
