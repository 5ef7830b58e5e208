/*
 * Drives the master and slave web applications end to end through two Browser instances, so their
 * cookies and sessions stay apart. toMaster walks a fresh slave session to the master's SSO URL.
 * Each test then requests that URL as the master and checks the redirect back and the login object
 * stored in the slave's session. Some tests first rewrite a configuration file through
 * TestServer.configure.
 */
package webclient.esen.util.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static webclient.TestServer.MASTER;
import static webclient.TestServer.SLAVE;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import webclient.Browser;
import webclient.TestServer;
import webclient.sso.MasterLogin;

/**
 * The master's SSO login into a slave, the slave filter and the slave's pages.
 */
public class SSOLoginTest extends TestServer {
    static final String MASTER_CFG = "/META-INF/esensso/ssoconfig-master.xml";
    static final String SLAVE_CFG = "/META-INF/esensso/ssoconfig-slave.xml";
    /**
     * Slave pages are reached by IP address and master pages by host name, so one server holds two
     * separate JSESSIONID cookies.
     */
    static final String PAGE = SLAVE + "/slave/index.jsp";

    /** A new slave session opens the page: one bounce, then the master's SSO URL it is sent to. */
    public static String toMaster(Browser slave) throws Exception {
        // The first request has no session cookie yet, so the slave redirects to the same page,
        // with forgetjsessionid=true placed before the other parameters.
        slave.get(PAGE + "?a=1");
        assertEquals(PAGE + "?forgetjsessionid=true&a=1", slave.location);
        // This request carries the new JSESSIONID. The slave passes it on as sessionId so the
        // master can log in that same session.
        slave.get(slave.location);
        String sso = MASTER + "/MasterSSOLoginServlet?sessionId=" + slave.cookie("JSESSIONID")
                + "&sysid=slave&hastriedtologin=0&ssourl=" + PAGE + "&a=1";
        assertEquals(sso, slave.location);
        return sso;
    }

    static Browser masterLoggedIn() throws Exception {
        return new Browser().request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin1");
    }

    @Test
    public void slaveIsLoggedInThroughTheMaster() throws Exception {
        Browser slave = new Browser();
        Browser master = new Browser();
        String sso = toMaster(slave);
        master.get(sso);
        // Without a master login the SSO servlet answers 500 and gives no redirect.
        assertEquals(500, master.status);
        assertNull("master not logged in: no redirect", master.location);

        master.request(MASTER + "/MasterLoginServlet", "id=admin&pw=admin1");
        master.get(sso);
        // Once the master is logged in, it logs the slave in and sends the browser back with
        // hastriedtologin raised from 0 to 1, keeping the remaining parameter a=1.
        assertEquals(PAGE + "?hastriedtologin=1&a=1", master.location);
        MasterLogin login = (MasterLogin) TestServer.session(slave.cookie("JSESSIONID")).getAttribute("login");
        assertEquals("admin1", login.getPassword());
        slave.get(master.location);
        assertEquals(200, slave.status);
        assertNull(slave.location);
    }

    @Test
    public void filterPassesExcludedPathsAndEverythingWhenDisabled() throws Exception {
        // logout.jsp is excluded from the filter, while other.jsp is redirected. With the filter
        // off, the request reaches a page that does not exist, hence 404.
        assertEquals(200, new Browser().get(SLAVE + "/slave/logout.jsp").status);
        assertEquals(302, new Browser().get(SLAVE + "/slave/other.jsp").status);
        TestServer.configure(SLAVE_CFG, "enablefilter=\"true\"", "enablefilter=\"false\"");
        assertEquals(404, new Browser().get(SLAVE + "/slave/other.jsp").status);
    }

    /** Hands the filter the packaged document with the filter turned off. */
    public static class DisabledReader implements ConfigReader {
        public Document readConfigXml() throws Exception {
            // A reader's document replaces the packaged one entirely, so this minimal document
            // alone turns the filter off for the slave.
            String xml = "<ssoconfig sysid=\"slave\"><slave enablefilter=\"false\"/></ssoconfig>";
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
    }

    @Test
    public void contentReaderReplacesThePackagedDocument() throws Exception {
        TestServer.configure(SLAVE_CFG, "<ssoconfig sysid=\"slave\">",
                "<ssoconfig sysid=\"slave\" contentreader=\"" + DisabledReader.class.getName() + "\">");
        // With contentreader on the root element, the filter uses DisabledReader, so the protected
        // page answers 200 without any login.
        assertEquals(200, new Browser().get(PAGE).status);
    }

    @Test
    public void failedSlaveLoginStopsUnlessFailContinueThenTheTriesRunOut() throws Exception {
        // the logout page answers without slave-login: ok
        TestServer.configure(MASTER_CFG, "/slave/login.jsp", "/slave/logout.jsp");
        Browser slave = new Browser();
        Browser master = masterLoggedIn();
        String sso = toMaster(slave);
        master.get(sso);
        // The page login fails, and with failcontinue false the master stops without a redirect.
        assertNull(master.location);

        TestServer.configure(MASTER_CFG, "failcontinue=\"false\"", "failcontinue=\"true\"");
        master.get(sso);
        // With failcontinue true the failure is passed over and the browser returns to the slave
        // with hastriedtologin=1.
        assertEquals(PAGE + "?hastriedtologin=1&a=1", master.location);
        slave.get(master.location);
        // The slave is still not logged in, so it sends the browser back to the master with the
        // count at 1.
        assertEquals(sso.replace("hastriedtologin=0", "hastriedtologin=1"), slave.location);
        master.get(slave.location);
        assertEquals(PAGE + "?hastriedtologin=2&a=1", master.location);
        slave.get(master.location);
        // At a count of 2 the slave stops trying and sends the browser to the master's start page
        // instead.
        assertEquals(MASTER + "/index.html", slave.location);
    }

    @Test
    public void redirectGoesToCheckLoginJspOrUrl() throws Exception {
        Browser slave = new Browser();
        Browser master = masterLoggedIn();
        String sso = toMaster(slave);
        String check = SLAVE + "/slave/check.jsp";
        // The encoded query in ssourl is decoded into the url parameter for the check page. For
        // example, %3Fb%3D2%26c%3D3 becomes ?b=2&c=3, encoded again and placed after
        // hastriedtologin and the passed-through a=1.
        master.get(sso.replace(PAGE, PAGE + "%3Fb%3D2%26c%3D3") + "&checkloginjsp=" + check);
        assertEquals(check + "?hastriedtologin=1&a=1&url=" + URLEncoder.encode(PAGE + "?b=2&c=3", "UTF-8"),
                master.location);
        master.get(sso + "&checkloginjsp=" + check + "%3Fx%3D1");
        // A check page that already has a query keeps it first, and the SSO parameters follow
        // after '&'.
        assertEquals(check + "?x=1&hastriedtologin=1&a=1&url=" + URLEncoder.encode(PAGE, "UTF-8"), master.location);
        // The url parameter can stand in for ssourl.
        master.get(sso.replace("ssourl=", "url="));
        assertEquals(PAGE + "?hastriedtologin=1&a=1", master.location);

        // only back to the slave's host
        String[] outside = {sso.replace(PAGE, "http://example.com/x"), sso + "&checkloginjsp=http://example.com/c"};
        // A target on another host is refused with 500 and no redirect, whether it comes as ssourl
        // or as checkloginjsp.
        for (int i = 0; i < outside.length; i++) {
            master.get(outside[i]);
            assertEquals(500, master.status);
            assertNull(outside[i], master.location);
        }
    }

    @Test
    public void loginStatusAsStringsInTheSession() throws Exception {
        String strings = "<loginstatus-str-id>uid</loginstatus-str-id><loginstatus-str-pw>upw</loginstatus-str-pw>";
        // Both sides switch to string attributes named uid and upw. The replacement keeps the
        // element's closing '>' and inserts the two name elements as its children.
        TestServer.configure(MASTER_CFG, "entitytype=\"object\">", "entitytype=\"string\">" + strings);
        TestServer.configure(SLAVE_CFG, "entitytype=\"object\">", "entitytype=\"string\">" + strings);
        Browser slave = new Browser();
        Browser master = new Browser().get(MASTER + "/MasterLoginServlet?action=logout");
        String sso = toMaster(slave);
        TestServer.session(master.cookie("JSESSIONID")).setAttribute("uid", "jack");
        TestServer.session(master.cookie("JSESSIONID")).setAttribute("upw", "secret");
        master.get(sso);
        assertEquals(PAGE + "?hastriedtologin=1&a=1", master.location);
        MasterLogin login = (MasterLogin) TestServer.session(slave.cookie("JSESSIONID")).getAttribute("login");
        assertEquals("secret", login.getPassword());

        slave.get(master.location);
        // The slave filter looks for uid in its own session, so the page redirects until the test
        // sets it there, and then answers 200.
        assertEquals(302, slave.status);
        TestServer.session(slave.cookie("JSESSIONID")).setAttribute("uid", "jack");
        assertEquals(200, slave.get(PAGE).status);
    }
}
