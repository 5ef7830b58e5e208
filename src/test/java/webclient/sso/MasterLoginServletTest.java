/*
 * Checks the master's own login servlet. A form post stores a login object in the session and
 * redirects to the success page, and the logout action clears it. A wrong or empty password also
 * clears it and returns to the form.
 */
package webclient.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static webclient.TestServer.MASTER;

import org.junit.Test;

import webclient.Browser;
import webclient.TestServer;

public class MasterLoginServletTest extends TestServer {

    @Test
    public void logsInWithEitherPasswordAndOut() throws Exception {
        Browser master = new Browser();
        String[] passwords = {"admin", "admin1"};
        for (int i = 0; i < passwords.length; i++) {
            // The same browser logs in once with each of two accepted passwords, so the second
            // post replaces the first login in the same session.
            master.request(MASTER + "/MasterLoginServlet", "id=admin&pw=" + passwords[i]);
            assertEquals(MASTER + "/loginsuccess.html", master.location);
            MasterLogin login = (MasterLogin) TestServer.session(master.cookie("JSESSIONID")).getAttribute("login");
            assertEquals("admin", login.getId());
            assertEquals(passwords[i], login.getPassword());
            assertEquals(200, master.get(master.location).status);
        }
        master.get(MASTER + "/MasterLoginServlet?action=logout");
        assertEquals(MASTER + "/index.html", master.location);
        assertNull(TestServer.session(master.cookie("JSESSIONID")).getAttribute("login"));
    }

    @Test
    public void wrongOrEmptyPasswordLogsOutAndReturnsToTheForm() throws Exception {
        // A valid login comes first, so that each failing post below can be seen to remove it.
        Browser master = new Browser().request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin");
        assertNotNull(TestServer.session(master.cookie("JSESSIONID")).getAttribute("login"));
        String[] forms = {"id=admin&pw=wrong", "id=admin&pw="};
        for (int i = 0; i < forms.length; i++) {
            master.request(MASTER + "/MasterLoginServlet", forms[i]);
            assertEquals(MASTER + "/index.html", master.location);
            assertNull(TestServer.session(master.cookie("JSESSIONID")).getAttribute("login"));
        }
    }
}
