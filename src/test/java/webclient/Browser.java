/*
 * A small HTTP client for tests. It keeps cookies between calls and exposes the last response's
 * status, Location header and body in public fields. Redirects are not followed, so a test steps
 * through each one itself.
 */
package webclient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import webclient.esen.util.sso.util.StmFunc;

/**
 * A browser's cookie jar for one host name: requests without following redirects.
 */
public class Browser {
    private final Map<String, String> cookies = new HashMap<String, String>();
    public int status;
    public String location;
    public String body;

    public Browser get(String url) throws Exception {
        return request(url, null);
    }

    /** A form post when form is not null. */
    public Browser request(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Without this, the Location of a 302 would be followed and the test could not see it.
        conn.setInstanceFollowRedirects(false);
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        // Every stored cookie goes on every request, joined as "a=1; b=2". An empty jar still
        // sends an empty Cookie header.
        conn.setRequestProperty("Cookie", cookie.toString());
        if (form != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // getResponseCode sends the request, so any form body must already be written by this
        // point.
        status = conn.getResponseCode();
        location = conn.getHeaderField("Location");
        List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
        for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
            // Only the name=value part before the first ';' is kept, so attributes such as Path
            // are dropped. A later cookie with the same name replaces the earlier one.
            String c = setCookies.get(i).split(";")[0];
            cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        }
        // For 4xx and 5xx responses getInputStream would throw, so the error stream is read
        // instead, and it can be null.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        body = in == null ? "" : StmFunc.stm2Str(in, "UTF-8");
        return this;
    }

    public String cookie(String name) {
        return cookies.get(name);
    }
}
