/*
 * Creates the BaseLogin for a sub-system by loading the class named in that sub-system's
 * configuration and calling its no-arg constructor.
 */
package webclient.subsys.baselogin;

import webclient.subsys.util.SystemConfigReader;

public class SubSystemLoginFactory
{
    private  static BaseLogin bsLogin=null;
    public SubSystemLoginFactory(){
       
    } 
    
    /**
     * 根据子系统配置实例化登录类，每次调用返回新实例
     */
    public static BaseLogin getBsLogin(String sysId) throws Exception {
        SystemConfigReader ssocfg = SystemConfigReader.getInstance(sysId);
        Class loginClass = Class.forName(ssocfg.getLoginClass());
        // Each call returns a new instance. The cast throws ClassCastException if the configured
        // class does not implement BaseLogin.
        return (BaseLogin)loginClass.newInstance();
    }
      
      
    /**
     * 加载LoginClass 同步方法 
     */
      
    private synchronized static void _initBsLogin(String sysId) throws Exception {
        if( bsLogin == null ){
            SystemConfigReader ssocfg = SystemConfigReader.getInstance(sysId);
            Class loginClass = Class.forName(ssocfg.getLoginClass());
            bsLogin = (BaseLogin)loginClass.newInstance();             
        }
      
    }       
}
