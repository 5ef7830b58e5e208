/*
 * Tests single sign-out: after a slave is logged in through the master, the master's logout must
 * end the slave's login. One test uses the slave's logout page. The other starts a stub server,
 * sends a SOAP call to it, and records the call's Cookie header and body in static fields for the
 * assertions.
 */
package webclient.esen.util.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static webclient.TestServer.MASTER;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import webclient.Browser;
import webclient.TestServer;
import webclient.esen.util.sso.util.StmFunc;

/**
 * Single sign-out: the master's logout logs out every slave its SSO login logged in.
 */
public class SSOLogoutTest extends TestServer {
    static final String PAGE = SSOLoginTest.PAGE;

    /** Logs the slave in through the master, as SSOLoginTest shows. */
    static void ssoLogin(Browser slave, Browser master) throws Exception {
        // The master's redirect from the SSO URL is left in master.location; the slave follows it
        // and must get 200.
        master.get(SSOLoginTest.toMaster(slave));
        assertEquals(200, slave.get(master.location).status);
    }

    @Test
    public void masterLogoutCallsTheSlaveLogoutPage() throws Exception {
        Browser slave = new Browser();
        Browser master = SSOLoginTest.masterLoggedIn();
        ssoLogin(slave, master);
        // Another action leaves the slave page reachable, because only the logout action logs the
        // slave out.
        master.get(MASTER + "/MasterLoginServlet?action=other");
        assertEquals("not the logout URL", 200, slave.get(PAGE).status);

        master.get(MASTER + "/MasterLoginServlet?action=logout");
        assertEquals(MASTER + "/index.html", master.location);
        // The master's logout clears login in the slave's session, and the slave's next request is
        // sent to the master's SSO servlet again.
        assertNull(TestServer.session(slave.cookie("JSESSIONID")).getAttribute("login"));
        slave.get(PAGE);
        assertTrue(slave.location.startsWith(MASTER + "/MasterSSOLoginServlet?"));
    }

    /** The slave's logout service: its WSDL, and a SOAP endpoint that records the call. */
    static String wsdl(int port) {
        // A document-literal WSDL with one logout operation that takes and returns empty elements.
        // Its service address is the stub's own port and context, so the client posts back to the
        // same handler.
        return "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
                + " xmlns:tns='urn:slave' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:slave'>"
                + "<types><xsd:schema targetNamespace='urn:slave' elementFormDefault='qualified'>"
                + "<xsd:element name='logout'><xsd:complexType><xsd:sequence/></xsd:complexType></xsd:element>"
                + "<xsd:element name='logoutResponse'><xsd:complexType><xsd:sequence/></xsd:complexType></xsd:element>"
                + "</xsd:schema></types>"
                + "<message name='logoutRequest'><part name='parameters' element='tns:logout'/></message>"
                + "<message name='logoutResponse'><part name='parameters' element='tns:logoutResponse'/></message>"
                + "<portType name='SlavePortType'><operation name='logout'>"
                + "<input message='tns:logoutRequest'/><output message='tns:logoutResponse'/></operation></portType>"
                + "<binding name='SlaveBinding' type='tns:SlavePortType'>"
                + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
                + "<operation name='logout'><soap:operation soapAction=''/>"
                + "<input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
                + "<service name='SlaveService'><port name='SlavePort' binding='tns:SlaveBinding'>"
                + "<soap:address location='http://127.0.0.1:" + port + "/slave'/></port></service></definitions>";
    }

    /**
     * Static so the handler lambda can assign them, because locals captured by a lambda must be
     * effectively final.
     */
    static String calledWith;
    static String calledOperation;

    @Test
    public void webServiceSlaveIsLoggedOutThroughItsService() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back for the WSDL and
        // the configuration.
        final HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int port = service.getAddress().getPort();
        service.createContext("/slave", (HttpExchange exchange) -> {
            String answer = wsdl(port);
            // A GET, such as the ?wsdl fetch, receives the WSDL. A POST is the SOAP call and
            // receives an empty logoutResponse envelope.
            if ("POST".equals(exchange.getRequestMethod())) {
                calledWith = exchange.getRequestHeaders().getFirst("Cookie");
                calledOperation = StmFunc.stm2Str(exchange.getRequestBody(), "UTF-8");
                answer = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
                        + "<logoutResponse xmlns='urn:slave'/></soap:Body></soap:Envelope>";
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            byte[] bytes = answer.getBytes("UTF-8");
            // The declared length must be the byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        service.start();
        try {
            // Switches logintype to webservice and renames both login-page tags to
            // login-webservice, since replace changes every occurrence. It also swaps the logout
            // page URL for the stub's WSDL URL, service name and operation name.
            TestServer.configure("/META-INF/esensso/ssoconfig-master.xml",
                    "logintype=\"page\"", "logintype=\"webservice\"", "login-page>", "login-webservice>",
                    "<logout-pageurl>http://127.0.0.1:8080/slave/logout.jsp</logout-pageurl>",
                    "<logout-svcurl>http://127.0.0.1:" + port + "/slave?wsdl</logout-svcurl>"
                            + "<logout-svcname>SlaveService</logout-svcname><logout-method>logout</logout-method>");
            Browser slave = new Browser();
            Browser master = SSOLoginTest.masterLoggedIn();
            ssoLogin(slave, master);
            master.get(MASTER + "/MasterLoginServlet?action=logout");
            assertEquals(MASTER + "/index.html", master.location);
            // The service call carries the slave's session cookie, which identifies the slave
            // session to end.
            assertEquals("JSESSIONID=" + slave.cookie("JSESSIONID"), calledWith);
            assertNotNull(calledOperation);
            assertTrue(calledOperation, calledOperation.contains("logout"));
        } finally {
            // Stopped in finally, with no delay, so a failed assertion does not leave the port
            // bound.
            service.stop(0);
        }
    }
}
