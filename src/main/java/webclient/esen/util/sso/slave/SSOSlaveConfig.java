/*
 * Holds the slave-side SSO settings in one shared instance that reads its XML lazily. The first
 * getter calls loadConfigXml, which parses /META-INF/esensso/ssoconfig-slave.xml from the class
 * path. When that file's ssoconfig element names a contentreader class, the document that class
 * returns replaces it. Getters read the first element with a given tag and return an empty string
 * for anything absent. reload swaps in a fresh, unloaded instance.
 */
package webclient.esen.util.sso.slave;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import webclient.esen.util.sso.util.StmFunc;

/**
 * SSO Slave配置项
 */
public class SSOSlaveConfig {
   private static Logger log = LoggerFactory.getLogger(SSOSlaveConfig.class);
   private static SSOSlaveConfig instance = null;
   private boolean isinit;
   Document xmlDoc;

   private SSOSlaveConfig() {
   }

   //-----------------------装入配置文件-------------------------------------
   private synchronized void loadConfigXml() {
      // The synchronized method plus this flag make concurrent first callers parse the file only
      // once.
      if (isinit) return;
      try {
         String af = "/META-INF/esensso/ssoconfig-slave.xml";
         log.info("装入配置文件:{}", af);
         InputStream is = this.getClass().getResourceAsStream(af);
         if (is == null) {
            throw new Exception("没有找到配置文件");
         }
         try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            xmlDoc = builder.parse(is);
            // Reads the attribute straight from the document. Calling getElementAttr would
            // re-enter loadConfigXml while isinit is still false and recurse without end.
            String contentReader = getContentReader();
            if (contentReader != null && contentReader.length() > 0) {
               xmlDoc = loadSpecifiedConfigXml(contentReader);
            }
         }
         finally {
            is.close();
         }
         log.info("配置文件内容:{}", StmFunc.document2str(xmlDoc, "UTF-8"));
      }
      catch (Exception e) {
         // A failure leaves isinit false, so the next getter retries the load, and wrapping keeps
         // the getters free of checked exceptions.
         throw new RuntimeException(e);
      }
      isinit = true;
   }

   public static SSOSlaveConfig getInstance() throws Exception {
      return instance;
   }

   /**
    * The replacement starts unloaded, so callers holding the old instance keep its document while
    * later getInstance calls see the new one.
    */
   public static void reload() throws Exception {
      synchronized (instance) {
         instance = new SSOSlaveConfig();
      }
   }

   //-----------------------------------------------供外部调用的配置项------------------------------------------------ 
   private String getContentReader() {
      return getElementAttrFromDoc("ssoconfig", "contentreader");
   }

   //------------------------------------从自定义类中装入配置文件------------------------------------------------
   private Document loadSpecifiedConfigXml(String className) throws Exception {
      log.info("从自定义类中装入配置文件:{}", className);
      // The named class needs an accessible no-argument constructor and a no-argument
      // readConfigXml, declared on the class itself, that returns a DOM Document.
      Class cfgReaderClass = Class.forName(className);
      Object cfgReaderObj = cfgReaderClass.newInstance();
      Method mthd = cfgReaderClass.getDeclaredMethod("readConfigXml");
      return (Document) mthd.invoke(cfgReaderObj);
   }

   public String getSystemId() {
      return getElementAttr("ssoconfig", "sysid");
   }

   public boolean filterIsEnabled() {
      // Only an attribute equal to true, ignoring case, enables the filter; a missing attribute
      // reads as empty and leaves it off.
      return getElementAttr("slave", "enablefilter").equalsIgnoreCase("true");
   }

   public String getMasterAction() {
      return getElementValue("master-action");
   }

   public String getLoginErrorPage() {
      return getElementValue("login-error-page");
   }

   public String getLoginStatusType() {
      return getElementAttr("slave", "loginstatustype");
   }

   public String getLoginStatusClassName() {
      return getElementValue("loginstatus-classname");
   }

   public String getLoginStatusClassCode() throws IOException {
      String fileName = getElementValue("loginstatus-classcode");
      // Reads the resource named by loginstatus-classcode, under /META-INF/esensso/, as UTF-8
      // text.
      return StmFunc.stm2Str(getClass().getResourceAsStream("/META-INF/esensso/" + fileName), "UTF-8");
   }

   public String getLoginStatusClassPath() {
      return getElementValue("loginstatus-classpath");
   }

   public String getLoginStatusSessionEntityType() {
      return getElementAttr("loginstatus-session", "entitytype");
   }

   /**
    * 把登录状态信息放到了session中,如：session.setAttribute(ssocfg.getLoginStatusAttrId(), adminLogin);
    */
   public String getLoginStatusAttrId() {
      return getElementValue("loginstatus-str-id");
   }

   public String getLoginStatusAttrPassword() {
      return getElementValue("loginstatus-str-pw");
   }

   /**
    * 把登录状态信息封装成对象放到了session中
    */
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

   private String getElementValue(String eleName) {
      loadConfigXml();
      // Uses the first element with this tag anywhere in the document and the value of its first
      // child, so text content is returned; when that child is an element, its node value is null.
      Node node = xmlDoc.getElementsByTagName(eleName).item(0);
      if (node != null && node.getFirstChild() != null) {
         return node.getFirstChild().getNodeValue();
      }
      return "";
   }

   private String getElementAttr(String eleName, String attrName) {
      loadConfigXml();
      return getElementAttrFromDoc(eleName, attrName);
   }

   private String getElementAttrFromDoc(String eleName, String attrName) {
      Element element = (Element) xmlDoc.getElementsByTagName(eleName).item(0);
      // DOM returns an empty string for an absent attribute, so the null guard only covers a
      // missing element.
      String value = element != null ? element.getAttribute(attrName) : null;
      return value != null ? value : "";
   }
   static {
      instance = new SSOSlaveConfig();
   }
}
