/*
 * Checks how the platform at MASTER logs a sub-application on SLAVE in through /subsys/sso.jsp:
 * the redirect it answers with, which targets it refuses, how credentials pass through, when it
 * stops, how logout spreads, and the links read from the configuration. Each test first opens a
 * sub-application session, then logs in a master browser, then has the master visit the URL built
 * by start. The test then inspects the master's redirect location and, through login, the sub
 * session held on the server.
 */
package webclient.subsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static webclient.TestServer.MASTER;
import static webclient.TestServer.SLAVE;

import java.net.URLEncoder;

import org.junit.Test;

import webclient.Browser;
import webclient.TestServer;
import webclient.sso.MasterLogin;
import webclient.subsys.util.SystemConfigReader;

/**
 * Subsystem SSO and its links.
 */
public class SubSystemLoginTest extends TestServer {
    /**
     * Some tests rewrite this file through TestServer.configure to swap login classes, switch the
     * entity type or turn the filter off.
     */
    static final String CONFIG = "/webclient/SUBSYS-INF/subsystem-config.xml";
    static final String FIRST = SLAVE + "/slave/index.jsp";

    static Browser subApplication() throws Exception {
        // Opening a page on SLAVE leaves the browser holding the sub-application's JSESSIONID,
        // which start hands to the platform.
        return new Browser().get(SLAVE + "/subsys/logout.jsp");
    }

    static String start(Browser sub) {
        // ssourl comes last so callers append the target, and anything after a raw '&' becomes a
        // separate parameter of sso.jsp.
        return MASTER + "/subsys/sso.jsp?sysid=subsys&sessionId=" + sub.cookie("JSESSIONID") + "&ssourl=";
    }

    static Object login(Browser browser) {
        // Reads the server-side session directly; the result is null while that session holds no
        // login.
        return TestServer.session(browser.cookie("JSESSIONID")).getAttribute("login");
    }

    @Test
    public void platformLogsTheSubApplicationIn() throws Exception {
        Browser sub = subApplication();
        Browser master = new Browser().request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin");
        master.get(start(sub) + FIRST);
        assertEquals(FIRST + "?hastriedtologin=1", master.location);
        assertEquals("admin", ((MasterLogin) login(sub)).getId());
        assertEquals(200, sub.get(master.location).status);
    }

    @Test
    public void redirectRules() throws Exception {
        Browser sub = subApplication();
        Browser master = new Browser().request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin");
        // The target decodes to FIRST?b=2, and c=3 is a separate parameter, so the redirect reads
        // FIRST?b=2&hastriedtologin=1&c=3.
        master.get(start(sub) + FIRST + "%3Fb%3D2&c=3");
        assertEquals(FIRST + "?b=2&hastriedtologin=1&c=3", master.location);
        // With checkloginjsp set, the redirect goes to that page instead, and the original target
        // travels URL-encoded in its url parameter.
        master.get(start(sub) + FIRST + "%3Fb%3D2%26c%3D3&checkloginjsp=" + FIRST);
        assertEquals(FIRST + "?hastriedtologin=1&url=" + URLEncoder.encode(FIRST + "?b=2&c=3", "UTF-8"), master.location);
        // With masterurl set, the redirect carries the master's session id up to its first '.'.
        // The substring throws if the cookie has no '.'.
        master.get(start(sub) + FIRST + "&masterurl=" + MASTER + "/loginsuccess.html");
        assertEquals(MASTER + "/loginsuccess.html?JSESSIONID="
                + master.cookie("JSESSIONID").substring(0, master.cookie("JSESSIONID").indexOf('.')), master.location);
        // only to the sub-application's host, masterurl only to the platform's
        String[] outside = {start(sub) + "http://example.com/x", start(sub) + FIRST + "&checkloginjsp=http://example.com/c",
            start(sub) + FIRST + "&masterurl=http://example.com/m"};
        // None of these targets on another host may produce a redirect.
        for (int i = 0; i < outside.length; i++) {
            master.get(outside[i]);
            assertNull(outside[i], master.location);
        }

        // Names PageLogin in the configuration in place of SubSystemPageLogin, and a fresh sub
        // session must still end up logged in.
        TestServer.configure(CONFIG, "webclient.subsys.SubSystemPageLogin", "webclient.subsys.util.PageLogin");
        Browser other = subApplication();
        master.get(start(other) + FIRST);
        assertEquals(FIRST + "?hastriedtologin=1", master.location);
        assertEquals("admin", ((MasterLogin) login(other)).getId());
    }

    @Test
    public void reservedCharactersInTheCredentialsArriveWhole() throws Exception {
        // With the string entity type, these elements name the platform session attributes that
        // supply the id and password.
        String strings = "<loginstatus-str-id>uid</loginstatus-str-id><loginstatus-str-pw>upw</loginstatus-str-pw>";
        String[] loginClasses = {"webclient.subsys.SubSystemPageLogin", "webclient.subsys.util.PageLogin"};
        for (int i = 0; i < loginClasses.length; i++) {
            TestServer.configure(CONFIG, "entitytype=\"object\">", "entitytype=\"string\">" + strings,
                    "webclient.subsys.SubSystemPageLogin", loginClasses[i]);
            Browser sub = subApplication();
            Browser master = new Browser().get(MASTER + "/MasterLoginServlet?action=logout");
            // The '&', '=', '+' and '%' characters would split or change the values if the
            // parameters were not encoded on the way.
            TestServer.session(master.cookie("JSESSIONID")).setAttribute("uid", "a&b");
            TestServer.session(master.cookie("JSESSIONID")).setAttribute("upw", "p=1+2%&x");
            master.get(start(sub) + FIRST);
            assertEquals(FIRST + "?hastriedtologin=1", master.location);
            assertEquals("a&b", ((MasterLogin) login(sub)).getId());
            assertEquals(loginClasses[i], "p=1+2%&x", ((MasterLogin) login(sub)).getPassword());
        }
    }

    @Test
    public void errorsEndWithoutRedirect() throws Exception {
        Browser sub = subApplication();
        Browser master = new Browser().get(MASTER + "/MasterLoginServlet?action=logout");
        master.get(start(sub) + FIRST);
        assertNull("platform not logged in", master.location);
        master.request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin");
        // An empty sysid must stop the flow just as a logged-out platform does.
        master.get(start(sub).replace("sysid=subsys", "sysid=") + FIRST);
        assertNull("no sysid", master.location);
        // With the filter off, no redirect happens and the sub session stays without a login.
        TestServer.configure(CONFIG, "enablefilter=\"true\"", "enablefilter=\"false\"");
        master.get(start(sub) + FIRST);
        assertNull("filter not enabled", master.location);
        assertNull(login(sub));
    }

    @Test
    public void masterLogoutLogsOutTheSlaveAndTheSubApplication() throws Exception {
        Browser slave = new Browser();
        Browser master = new Browser().request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin");
        // Logs the slave in through the platform first, so one logout below must clear both
        // sessions.
        master.get(webclient.esen.util.sso.SSOLoginTest.toMaster(slave));
        Browser sub = subApplication();
        master.get(start(sub) + FIRST);
        assertEquals("admin", ((MasterLogin) login(slave)).getId());
        assertEquals("admin", ((MasterLogin) login(sub)).getId());
        master.get(MASTER + "/MasterLoginServlet?action=logout");
        assertNull(login(slave));
        assertNull(login(sub));
    }

    @Test
    public void linksComeFromTheConfiguration() throws Exception {
        SystemConfigReader config = SystemConfigReader.getInstance("subsys");
        // The login link puts hastriedtologin=0 before ssourl and leaves the target unencoded.
        assertEquals(MASTER + "/subsys/sso.jsp?sysid=subsys&hastriedtologin=0&ssourl=" + FIRST,
                config.getSubLoginLink("subsys"));
        assertEquals(MASTER + "/MasterLoginServlet?action=logout", config.getLogoutBackplatLink());
    }
}
