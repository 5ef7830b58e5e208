import javax.servlet.http.HttpServletRequest;

import webclient.esen.util.sso.master.SSOMasterLoginStatus;

/** The master's login status by class: the user named in the session attribute "user". */
public class MasterStatusByClass implements SSOMasterLoginStatus {
    public boolean isLogined(HttpServletRequest request) {
        return request.getSession().getAttribute("user") != null;
    }

    public String getId(HttpServletRequest request) {
        return (String) request.getSession().getAttribute("user");
    }

    public String getPassword(HttpServletRequest request) {
        return "pw-of-" + getId(request);
    }
}
