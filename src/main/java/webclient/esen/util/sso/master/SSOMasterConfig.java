/*
 * Reads the master's SSO settings from an XML resource on the class path. The constructor parses
 * the whole document on every getInstance call and fixes one slave element for the life of the
 * instance. Document-wide getters read the first element with a given tag anywhere in the
 * document, while getLoginType and getLoginParam read only inside the chosen slave. getSlaveAttr
 * looks a slave up again by the id it is given. Missing elements and attributes come back as empty
 * strings, not null, so callers compare with equals or isNull.
 */
package webclient.esen.util.sso.master;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import webclient.esen.util.sso.util.CommonFunc;
import webclient.esen.util.sso.util.StmFunc;

/**
 * SSO Master配置项，读取/META-INF/esensso/ssoconfig-master.xml。
 * 每次getInstance都重新读取配置文件，修改配置文件后不需要重启应用服务器。
 */
public class SSOMasterConfig {
	
	static final String CONFIG_FILE = "/META-INF/esensso/ssoconfig-master.xml";
	
	Document xmlDoc;
	Element curSlaveCfg;
	
	/**
	 * Parsing must finish before the slave lookup, because getSlaveElement searches xmlDoc. A
	 * missing resource, a parse error or an unknown sysId ends construction with an exception, so
	 * no partly filled instance is returned.
	 */
	private SSOMasterConfig(String sysId) throws Exception {
		InputStream is = getClass().getResourceAsStream(CONFIG_FILE);
		if (is == null) {
			throw new Exception("没有找到配置文件" + CONFIG_FILE);
		}
		try {
			xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}
		curSlaveCfg = getSlaveElement(sysId);
	}
	
	/**
	 * 默认的从系统(第一个slave)的配置
	 */
	public static SSOMasterConfig getInstance() throws Exception {
		return getInstance(null);
	}
	
	public static SSOMasterConfig getInstance(String sysId) throws Exception {
		return new SSOMasterConfig(sysId);
	}
	
	/**
	 * Returns the first slave element, in document order, whose sysid attribute equals sysId. A
	 * null or empty sysId matches the first slave of all, which is how getInstance() picks it. A
	 * slave without a sysid attribute gives an empty string and so never matches a non-empty id.
	 * If there are no slaves or no match, it throws.
	 */
	private Element getSlaveElement(String sysId) throws Exception {
		NodeList slaves = xmlDoc.getElementsByTagName("slave");
		for (int i = 0; i < slaves.getLength(); i++) {
			Element slave = (Element) slaves.item(i);
			if (CommonFunc.isNull(sysId) || slave.getAttribute("sysid").equals(sysId)) {
				return slave;
			}
		}
		throw new Exception("ssoconfig-master.xml中没有配置从系统：" + sysId);
	}
	
	private String getElementAttr(String eleName, String attrName) {
		// Only the first element with this tag in the whole document counts. An absent element
		// gives an empty string, and so does an absent attribute, because getAttribute returns an
		// empty string for it.
		Element element = (Element) xmlDoc.getElementsByTagName(eleName).item(0);
		return element == null ? "" : element.getAttribute(attrName);
	}
	
	/**
	 * Returns the value of the first child node of the first matching descendant of root, which
	 * for text content is the text itself; for example, <logout-url>/a?b=1</logout-url> gives
	 * "/a?b=1". An element with no children gives an empty string. root must not be null.
	 */
	private String getElementValue(Element root, String eleName) {
		Node node = root.getElementsByTagName(eleName).item(0);
		if (node == null || node.getFirstChild() == null) {
			return "";
		}
		return node.getFirstChild().getNodeValue();
	}
	
	private String getElementValue(String eleName) {
		return getElementValue(xmlDoc.getDocumentElement(), eleName);
	}
	
	/**
	 * slave元素上的属性，没有时取ssoconfig元素上的默认值
	 */
	private String getSlaveAttr(String sysid, String attName) throws Exception {
		// The lookup uses the sysid passed in, not curSlaveCfg, and throws like getSlaveElement
		// when that id is unknown. If loginresult is absent on both the slave and ssoconfig, the
		// result is an empty string.
		Element e = getSlaveElement(sysid);
		return e.hasAttribute(attName) ? e.getAttribute(attName) : getElementAttr("ssoconfig", attName);
	}
	
	public boolean filterIsEnabled() {
		// Any letter case of "true" enables the filter; an absent attribute or any other value
		// disables it.
		return getElementAttr("master", "enablefilter").equalsIgnoreCase("true");
	}
	
	/**
	 * 主系统登出的URL，格式为 urlpath[?param1=val1&param2=val2]
	 */
	public String getMasterLogoutUrl() {
		return getElementValue("logout-url");
	}
	
	public String getLoginStatusType() {
		return getElementAttr("master", "loginstatustype");
	}
	
	public String getLoginStatusClassName() {
		return getElementValue("loginstatus-classname");
	}
	
	/**
	 * loginstatus-classcode指定/META-INF/esensso/下的Java源文件，返回其UTF-8内容
	 */
	public String getLoginStatusClassCode() throws IOException {
		String fileName = getElementValue("loginstatus-classcode");
		// The configured name is joined to the directory by plain concatenation, so it is a path
		// relative to that directory.
		return StmFunc.stm2Str(getClass().getResourceAsStream("/META-INF/esensso/" + fileName), "UTF-8");
	}
	
	public String getLoginStatusClassPath() {
		return getElementValue("loginstatus-classpath");
	}
	
	public String getLoginStatusSessionEntityType() {
		return getElementAttr("loginstatus-session", "entitytype");
	}
	
	public String getLoginStatusAttrId() {
		return getElementValue("loginstatus-str-id");
	}
	
	public String getLoginStatusAttrPassword() {
		return getElementValue("loginstatus-str-pw");
	}
	
	public String getLoginStatusAttrObjName() {
		return getElementValue("loginstatus-obj-name");
	}
	
	public String getLoginStatusAttrObjClass() {
		return getElementValue("loginstatus-obj-class");
	}
	
	public String getLoginStatusAttrObj_Id() {
		return getElementValue("loginstatus-obj-id");
	}
	
	public String getLoginStatusAttrObj_Password() {
		return getElementValue("loginstatus-obj-pw");
	}
	
	/**
	 * 从系统的登录方式：page或webservice，对应slave下的login-page或login-webservice元素
	 */
	public String getLoginType() {
		// Read from the slave chosen at construction; an absent attribute yields an empty string.
		return curSlaveCfg.getAttribute("logintype");
	}
	
	public String getLoginClass() {
		return getLoginParam("login-class");
	}
	
	public String getLoginParam(String paramName) {
		// The tag is built from the login type, so logintype "page" selects the first login-page
		// element under the current slave. The parameter name is lower-cased before the lookup, so
		// "Login-Class" and "login-class" read the same element.
		Element implementation = (Element) curSlaveCfg.getElementsByTagName("login-" + getLoginType()).item(0);
		return getElementValue(implementation, paramName.toLowerCase());
	}
	
	public String getLoginResult(String sysid) throws Exception {
		return getSlaveAttr(sysid, "loginresult");
	}
	
	public String getFailContinue(String sysid) throws Exception {
		return getSlaveAttr(sysid, "failcontinue");
	}
	
}
