/*
 * Tests the class-based login status on both sides. Each test rewrites a configuration so that
 * login status comes from a named Java source compiled at run time. It then checks either the
 * slave filter's decision or the credentials the master passes on.
 */
package webclient.esen.util.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static webclient.TestServer.MASTER;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import webclient.Browser;
import webclient.TestServer;
import webclient.sso.MasterLogin;

/**
 * Login status by class: the named Java source is compiled at run time and asked.
 */
public class LoginStatusByClassTest extends TestServer {
    static final String PAGE = SSOLoginTest.PAGE;

    /** The compiled classes and the servlet API, ';'-separated. */
    static String classPath() throws Exception {
        // The two entries are joined with ';'. They are the code-source locations of the project's
        // classes and of the servlet API.
        return new File(ConfigReader.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + ";"
                + new File(HttpServletRequest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static String[] byClass(String name) throws Exception {
        // Replacement pairs for TestServer.configure. The type attribute changes from session to
        // class, and the class name, source file and class path elements are inserted just before
        // the loginstatus-session element.
        return new String[]{"loginstatustype=\"session\"", "loginstatustype=\"class\"", "<loginstatus-session",
                "<loginstatus-classname>" + name + "</loginstatus-classname><loginstatus-classcode>" + name
                        + ".java</loginstatus-classcode><loginstatus-classpath>" + classPath()
                        + "</loginstatus-classpath><loginstatus-session"};
    }

    @Test
    public void slaveFilterAsksTheClass() throws Exception {
        TestServer.configure(SSOLoginTest.SLAVE_CFG, byClass("SlaveStatusByClass"));
        // With the class in charge, logined=yes is let through without a redirect and logined=no
        // is redirected.
        Browser slave = new Browser().get(PAGE + "?logined=yes");
        assertEquals(200, slave.status);
        assertNull(slave.location);
        assertEquals(302, slave.get(PAGE + "?logined=no").status);
    }

    @Test
    public void masterPostsTheIdAndPasswordOfTheClass() throws Exception {
        TestServer.configure(SSOLoginTest.MASTER_CFG, byClass("MasterStatusByClass"));
        Browser slave = new Browser();
        Browser master = new Browser().get(MASTER + "/MasterLoginServlet?action=logout");
        String sso = SSOLoginTest.toMaster(slave);
        // The user attribute is set straight into the master's server-side session. The class must
        // report it as the id and supply the password checked below.
        TestServer.session(master.cookie("JSESSIONID")).setAttribute("user", "jack");
        master.get(sso);
        assertEquals(PAGE + "?hastriedtologin=1&a=1", master.location);
        MasterLogin login = (MasterLogin) TestServer.session(slave.cookie("JSESSIONID")).getAttribute("login");
        assertEquals("jack", login.getId());
        assertEquals("pw-of-jack", login.getPassword());
    }
}
