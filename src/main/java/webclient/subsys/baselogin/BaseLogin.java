/*
 * Contract for a sub-system login: doLogin handles the current request, may redirect the response,
 * and reports whether the login succeeded.
 */
package webclient.subsys.baselogin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BaseLogin 
{
   
    /***********************************************************/
    /*                           公有接口                      */
    /***********************************************************/

    public boolean doLogin(HttpServletRequest request,HttpServletResponse response) throws Exception;
}
