package webclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;

import webclient.esen.util.sso.slave.SSOSlaveConfig;
import webclient.esen.util.sso.util.StmFunc;
import webclient.subsys.util.SystemConfigReader;

/**
 * The web application in Jetty at localhost:8080, as mvn jetty:run serves it (the shipped
 * configuration points there), started once for all tests that extend this class; and configuration
 * variants, undone after each test.
 */
public class TestServer {
    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @After
    public void resetConfiguration() throws Exception {
        reset();
    }

    public static final String MASTER = "http://localhost:8080";
    public static final String SLAVE = "http://127.0.0.1:8080";

    private static WebAppContext context;
    private static final List<File> variants = new ArrayList<File>();

    public static synchronized void start() throws Exception {
        if (context != null) {
            return;
        }
        Server server = new Server(8080);
        context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
    }

    /** The server side of a browser's session, by its JSESSIONID cookie. */
    public static Session session(String cookie) {
        return (Session) context.getSessionHandler().getSession(cookie.substring(0, cookie.indexOf('.')));
    }

    /**
     * Puts a copy of the shipped resource, with each (from, to) pair replaced, before it on the
     * class path until reset().
     */
    public static void configure(String resource, String... replacements) throws Exception {
        InputStream in = TestServer.class.getResourceAsStream(resource);
        String text = StmFunc.stm2Str(in, "UTF-8");
        in.close();
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        File file = new File(TestServer.class.getResource("/").toURI().getPath() + resource);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        variants.add(file);
        reset(false);
    }

    public static void reset() throws Exception {
        reset(true);
    }

    /** Makes the configuration readers read their files again, after the variants are deleted or not. */
    private static void reset(boolean deleteVariants) throws Exception {
        for (int i = 0; deleteVariants && i < variants.size(); i++) {
            variants.get(i).delete();
        }
        if (deleteVariants) {
            variants.clear();
        }
        SSOSlaveConfig.reload();
        // SystemConfigReader.getInstance() reads its file once
        Field instances = SystemConfigReader.class.getDeclaredField("instanceMap");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }
}
