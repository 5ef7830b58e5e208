import javax.servlet.http.HttpServletRequest;

import webclient.esen.util.sso.slave.SSOSlaveLoginStatus;

/** A slave's login status by class: logged in when the request says so. */
public class SlaveStatusByClass implements SSOSlaveLoginStatus {
    public boolean isLogined(HttpServletRequest request) {
        return "yes".equals(request.getParameter("logined"));
    }
}
