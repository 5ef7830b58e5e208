/*
 * Reads the subsystem configuration from /webclient/SUBSYS-INF/subsystem-config.xml on the
 * classpath into a DOM tree, replacing it with the document from a reader class when the
 * subsysconfig element names one in contentreader. Each instance is bound to one system id: the
 * constructor picks that id's slave and subsys elements, and the getters read text or attributes
 * from those or from the first matching element in the whole document. Instances are cached per id
 * in a static map behind synchronized getInstance methods.
 */
package webclient.subsys.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * subsystem-config.xml读取类
 */
public class SystemConfigReader
{
	private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SystemConfigReader.class);
	private static boolean debugMode = true;//true时为每次调用getInstance时都重新读取配置文件；
	                                 //    这种方式可以在工程运行中修改配置文件而不重启应用服务器而反映到工程中
	                                 //false为一个工程只第一次读取一次配置文件，以后都从静态变量变量中读取
	private static final Map instanceMap = new HashMap();//按系统ID缓存的实例

	/**
	 * Parsed configuration; every lookup reads from it, so it must be loaded before the two
	 * element fields are set.
	 */
	Document xmlDoc;
	/**
	 * The slave element whose sysid matches this instance's id, or the first slave when the id is
	 * empty; getLoginType, getLoginClass and getLoginParam read from it.
	 */
	Element curSlaveLoginCfgSJ;
	/**
	 * The matching subsys element, but the first slave element when the id is empty;
	 * getLoginPageNode reads its slave-page child.
	 */
	Element curSubSysCfg;
	public Element getCurSubSysCfg() {
		return curSubSysCfg;
	}

	public void setCurSubSysCfg(Element curSubSysCfg) {
		this.curSubSysCfg = curSubSysCfg;
	}
	static final String DEFAULTLOGINCLASS_PAGE = "com.krm.plat.login.page";
	static final String DEFAULTLOGINCLASS_WEBSERVICE = "com.krm.plat.login.webservice";

	private void loadConfigXml() throws Exception,FactoryConfigurationError
	{ //parse the xml document into a DOM tree
		InputStream is = this.getClass().getResourceAsStream("/webclient/SUBSYS-INF/subsystem-config.xml");
		if(is != null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				xmlDoc = builder.parse(is);
				//通过反射来使用其它配置文件的方式
				if(!this.getContentReader().equals(""))
				{
					// The classpath file is parsed first to read contentreader; when set, the
					// whole document is swapped for the one the named class returns, so later
					// lookups see only that document.
					xmlDoc = this.loadSpecifiedConfigXml(this.getContentReader());
				}
			}
			finally
			{
				is.close();
			}
		}
		else
		{
			throw new Exception("\u65e0\u6cd5\u6253\u5f00\u6216\u6ca1\u6709\u627e\u5230\u6587\u4ef6\uff1a/webclient/SUBSYS-INF/subsystem-config.xml");
		}

	}
	/**
	 * 通过反射调用指定类的readConfigXml方法读取配置文档
	 * @param sdxmlreader String 读取类的类名
	 * @return Document
	 * @throws Exception
	 */
	private Document loadSpecifiedConfigXml(String sdxmlreader) throws Exception
	{
		// The named class needs an accessible no-argument constructor and a no-argument
		// readConfigXml declared on the class itself, since getDeclaredMethod skips inherited
		// methods; the return value is cast to Document.
		Class cfgReaderClass = Class.forName(sdxmlreader);
		Object cfgReaderObj = cfgReaderClass.newInstance();
		java.lang.reflect.Method mthd = cfgReaderClass.getDeclaredMethod("readConfigXml");
		return (Document)mthd.invoke(cfgReaderObj);
	}

	private String getContentReader()
	{
		return this.getElementAttr("subsysconfig", "contentreader");
	}

	private String getElementAttr(String eleName,String attrName)
	{
		// Only the first element with this tag anywhere in the document is consulted; when none
		// exists the overload returns an empty string.
		Element element = (Element)xmlDoc.getElementsByTagName(eleName).item(0);
		return getElementAttr(element, attrName);
	}

	private String getElementAttr(Element element,String attrName)
	{
		// DOM getAttribute yields an empty string for an absent attribute, so missing attributes
		// and missing elements both come back empty.
		if(element == null || element.getAttribute(attrName) == null)
		{
			return "";
		}
		else
		{
			return element.getAttribute(attrName);
		}
	}

	/**
	 * 读取SubSystem-Config中的配置内容
	 * @return SystemConfigReader
	 * @throws Exception
	 */
	public static synchronized SystemConfigReader getInstance(String platflag) throws Exception
	{
		// With debugMode true, getInstance(crm) parses the file and rebuilds the crm entry on
		// every call; with it false only the first call per id builds one. A constructor that
		// throws leaves any earlier entry in place.
		if(debugMode || instanceMap.get(platflag) == null)
			instanceMap.put(platflag, new SystemConfigReader(platflag));
		return (SystemConfigReader)instanceMap.get(platflag);
	}

	private SystemConfigReader(String platflag) throws FactoryConfigurationError,Exception
	{
			// Must run before the lookups, which search xmlDoc; an unknown platflag throws, so
			// nothing is cached for it.
			loadConfigXml();
			//得到某个系统的子系统登陆配置标记
			curSlaveLoginCfgSJ = this.getLoginElementBySysId(platflag);
			//得到某个系统的子系统配置标记
			curSubSysCfg = this.getSubElementBySysId(platflag);
	}

	private Element getSubElementBySysId(String platflag) throws Exception
	{
		if(CommonFunc.isNull(platflag))
		{
			// When CommonFunc.isNull accepts platflag, the first slave element stands in, not a
			// subsys element.
			return getDefaultLoginElement();
		}
		// Linear scan in document order; the first subsys whose sysid equals platflag exactly
		// wins.
		NodeList loginList = xmlDoc.getElementsByTagName("subsys");
		for (int i=0; i<loginList.getLength(); i++) {
			Node loginNode = loginList.item(i);
			if(this.getElementAttr((Element)loginNode,"sysid").equals(platflag))
			{
				return (Element)loginNode;
			}
		}
		throw new Exception("\u5b50\u7cfb\u7edf\u767b\u5f55\u67e5\u8be2\u65f6\u6ca1\u6709\u5f97\u5230\u7cfb\u7edfID" + platflag);
	}

	private Element getLoginElementBySysId(String platflag) throws Exception
	{
		if(CommonFunc.isNull(platflag))
		{
			return getDefaultLoginElement();
		}
		NodeList loginList = xmlDoc.getElementsByTagName("slave");
		for (int i=0; i<loginList.getLength(); i++) {
			Node loginNode = loginList.item(i);
			if(this.getElementAttr((Element)loginNode,"sysid").equals(platflag))
			{
				return (Element)loginNode;
			}
		}
		throw new Exception("\u5b50\u7cfb\u7edf\u767b\u5f55\u67e5\u8be2\u65f6\u6ca1\u6709\u5f97\u5230\u7cfb\u7edfID" + platflag);
	}

	private Element getDefaultLoginElement() throws Exception
	{
		// The default is the first slave in document order; a file without any slave throws.
		NodeList loginList = xmlDoc.getElementsByTagName("slave");
		if(loginList.getLength() == 0)
			throw new Exception("\u65e0\u6cd5\u5f97\u5230\u9ed8\u8ba4\u7684\u767b\u5f55\u5143\u7d20");
		return (Element)loginList.item(0);
	}

	/**
	 * 读取SubSystem-Config中的配置内容
	 * @return SystemConfigReader
	 * @throws Exception
	 */
	public static synchronized SystemConfigReader getInstance() throws Exception
	{
		// Unaffected by debugMode: the default entry, built with a null id, is created once and
		// kept.
		if(instanceMap.get("default") == null)
			instanceMap.put("default", new SystemConfigReader(null));
		return (SystemConfigReader)instanceMap.get("default");
	}

	public String getLoginStatusAttrObjName()
	{
		return getElementValue("loginstatus-obj-name");
	}

	private String getElementValue(String eleName)
	{
		return getElementValue(null, eleName);
	}

	private String getElementValue(Element root,String eleName)
	{
		Node node;
		if(root == null)
			node = xmlDoc.getElementsByTagName(eleName).item(0);
		else
			node = root.getElementsByTagName(eleName).item(0);
		// Returns only the first child's node value, untrimmed:
		// <loginstatus-str-id>uid</loginstatus-str-id> gives uid, while an empty or absent element
		// gives an empty string.
		if(node == null || node.getFirstChild() == null)
		{
			return "";
		}
		else
		{
			return node.getFirstChild().getNodeValue();
		}
	}

	public String getLoginStatusSessionEntityType()
	{
		return getElementAttr("loginstatus-session", "entitytype");
	}

	public String getLoginStatusType()
	{
		return getElementAttr("master", "loginstatustype");
	}

	public String getLoginStatusAttrId()
	{
		return getElementValue("loginstatus-str-id");
	}

	public String getLoginStatusAttrPassword()
	{
		return getElementValue("loginstatus-str-pw");
	}

	public String getLoginStatusAttrObjClass()
	{
		return getElementValue("loginstatus-obj-class");
	}

	public String getLoginStatusAttrObj_Id()
	{
		return getElementValue("loginstatus-obj-id");
	}

	public String getLoginStatusAttrObj_Password()
	{
		return getElementValue("loginstatus-obj-pw");
	}

	public String getLoginClass() throws Exception
	{
		String loginType = this.getLoginType();
		// For logintype page this reads the text of login-class inside login-page of the current
		// slave; a missing element raises NullPointerException.
		Element implementation=(Element)curSlaveLoginCfgSJ.getElementsByTagName("login-"+loginType).item(0);
		Element loginClass=(Element)implementation.getElementsByTagName("login-class").item(0);
		return loginClass.getFirstChild().getNodeValue();
	}

	public String getLoginType()
	{
		return getElementAttr(curSlaveLoginCfgSJ, "logintype");
	}

	public boolean filterIsEnabled()
	{
		// Case-insensitive, so True also enables it; an absent attribute or master element gives
		// false.
		return getElementAttr("master", "enablefilter").equalsIgnoreCase("true");
	}

	/**
	 * 可继续运行=getFailContinue()=true，必须登录=getFailContinue()=false
	 */
	public String getFailContinue(String sysid) throws Exception {
		String attName = "failcontinue";
		// Looks the slave up again by the given sysid rather than using the current one; its own
		// failcontinue attribute overrides the value on ssoconfig.
		Element e = this.getLoginElementBySysId(sysid);
		if(e.hasAttribute(attName)) {
			return e.getAttribute(attName);
		}
		else {
			return this.getElementAttr("ssoconfig", attName);
		}
	}

	public String getLoginParam(String paramName)
	{
		String loginType = this.getLoginType();
		if(debugMode)
		{
			try
			{
				// The result is discarded; the only effect is building the default instance if
				// none is cached, and failures are printed rather than thrown.
				SystemConfigReader.getInstance();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		Element implementation=(Element)curSlaveLoginCfgSJ.getElementsByTagName("login-"+loginType).item(0);
		// Names are lowercased first, so Login-PageURL finds login-pageurl; only the first match
		// inside the current login type's block is used, and a missing one raises
		// NullPointerException.
		Element param=(Element)implementation.getElementsByTagName(paramName.toLowerCase()).item(0);
		return param.getFirstChild().getNodeValue();
	}

	public String getLoginResult(String sysid) throws Exception {
		String attName = "loginresult";
		// Same precedence as getFailContinue: the slave's own loginresult attribute, else the one
		// on ssoconfig.
		Element e = this.getLoginElementBySysId(sysid);
		if(e.hasAttribute(attName)) {
			return e.getAttribute(attName);
		}
		else {
			return this.getElementAttr("ssoconfig", attName);
		}
	}

	private Element GetSubSysID(String platflag) throws Exception
	{
		if(CommonFunc.isNull(platflag))
		{
			return getDefaultLoginElement();
		}
		NodeList loginList = xmlDoc.getElementsByTagName("subsys");
		for (int i=0; i<loginList.getLength(); i++) {
			Node loginNode = loginList.item(i);
			if(this.getElementAttr((Element)loginNode,"sysid").equals(platflag))
			{
				return (Element)loginNode;
			}
		}
		throw new Exception("\u5b50\u7cfb\u7edf\u914d\u7f6e\u6587\u4ef6\u4e2d\u6ca1\u6709\u914d\u7f6e\u9879\uff1asubsys sysid=" + platflag);
	}

	public String getLoginPageNode(String sElement) throws Exception
	{
		// Reads from the first slave-page under curSubSysCfg; a missing element or empty text
		// raises NullPointerException.
		Element implementation=(Element)curSubSysCfg.getElementsByTagName("slave-page").item(0);
		Element loginClass=(Element)implementation.getElementsByTagName(sElement).item(0);
		return loginClass.getFirstChild().getNodeValue();
	}

	public String getSSOUrl() throws Exception
	{
		return getLoginPageNode("master-sso-url");
	}

        public String getSSOLogoutBackplatUrl() throws Exception
	{
		return getLoginPageNode("logout-backplat");
	}
        
	public String getSSOFirstpage() throws Exception
	{
		return getLoginPageNode("slave-sso-firstpage");
	}

	public String getCookieID() throws Exception
	{
		return getLoginPageNode("master-cookie-id");
	}

	public String getValidate() throws Exception
	{
		return getLoginPageNode("master-sso-validate");
	}

	public String getPlatFlag() throws Exception
	{
		return getLoginPageNode("master-sso-platflag");
	}
        
        public String getSubSysID() throws Exception
	{
		return getLoginPageNode("master-sso-sysid");
	}

	public String getSubLoginLink(String sysid) throws Exception
	{
		// With master-sso-url U, master-sso-sysid S, master-sso-validate V and slave-sso-firstpage
		// F, the link is U?sysid=S&V=0&ssourl=F, with values appended as stored.
		StringBuffer strb = new StringBuffer();
		String strUrl = getSSOUrl();
		strb.append(strUrl);

		String strSystemid = getSubSysID();
		strb.append("?sysid=" + strSystemid);

		String strHasLogin = getValidate() + "=0";
		strb.append("&" + strHasLogin);

		String strSourceUrl = "ssourl=" + getSSOFirstpage();
		strb.append("&" + strSourceUrl);
		log.info("subsysloginlink ======" + strb.toString());
		return strb.toString();
	}

        public String getLogoutBackplatLink() throws Exception
	{
		return getSSOLogoutBackplatUrl();
	}
}
