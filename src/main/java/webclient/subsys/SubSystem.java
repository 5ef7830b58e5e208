/*
 * Records or clears a master-system login in the HTTP session. It stores a MastLoginInfo built
 * from the user id and password under the attribute name that SystemConfigReader supplies. login
 * and Login2Master store it in the same way, and logOut removes that same configured attribute.
 * Failures are printed instead of thrown, and the store methods then return false.
 */
package webclient.subsys;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webclient.subsys.util.SystemConfigReader;

public class SubSystem
{
    private static Logger log = LoggerFactory.getLogger(SubSystem.class);
    public SubSystem()
    {

    }
    
    /**
     * Returns true once the attribute is set. Any exception while building the info, reading the
     * config or touching the session is printed and turned into false.
     */
    public static boolean login(HttpServletRequest req,String userid,String password)
    {
          try
          {
              MastLoginInfo loginInfo = new MastLoginInfo(userid,password);    
              SystemConfigReader sysConfig = SystemConfigReader.getInstance();
              String loginStatusAttrName = sysConfig.getLoginStatusAttrObjName();              
              req.getSession().setAttribute(loginStatusAttrName, loginInfo); 
              return true;
          }catch(Exception e)
          {
              e.printStackTrace();
              return false;
          }          
    }
    
    /**
     * Errors are printed and swallowed, so the caller cannot tell whether the attribute was
     * removed.
     */
    public static void logOut(HttpServletRequest req)
    {
        try
        {      
            req.getSession().removeAttribute(SystemConfigReader.getInstance().getLoginStatusAttrObjName());
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Stores the login exactly as login does, under the same configured attribute name.
     */
    public static boolean Login2Master(HttpServletRequest req,String userid,String password)
    {
        try
        {
            MastLoginInfo loginInfo = new MastLoginInfo(userid,password);    
            SystemConfigReader sysConfig = SystemConfigReader.getInstance();
            String loginStatusAttrName = sysConfig.getLoginStatusAttrObjName();              
            req.getSession().setAttribute(loginStatusAttrName, loginInfo); 
            return true;       
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }    
    }

}
