/*
 * Static helpers shared by the SSO code: string emptiness tests, integer parsing with a default,
 * rebuilding request parameters as a query string, checking that a redirect target stays on a
 * given host, and matching paths against wildcard patterns.
 */
package webclient.esen.util.sso.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class CommonFunc {

    /**
     * SSO自身使用的参数，getUrlParams(request, true)时不再传递
     */
    private static final List SSO_PARAMS = Arrays.asList(new String[]{"sessionId", "sysid",
        "hastriedtologin", "ssourl", "url", "checkloginjsp", "forgetjsessionid"});

    public static boolean isNull(String s) {
        // A string of only spaces is not null by this test.
        return s == null || s.length() == 0;
    }

    /**
     * A null or non-numeric value gives the default.
     */
    public static int str2int(String s, int def) {
        try {
            // Catching Exception also covers the NullPointerException that trim throws on null.
            // For example, " 42 " gives 42, and "4.2" gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * "&name=value" for each request parameter, the value URL-encoded. With excludeSSOParams the
     * SSO's own parameters are left out.
     */
    public static String getUrlParams(HttpServletRequest request, boolean excludeSSOParams)
            throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Names are compared exactly, so "SessionId" would still be passed on.
            if (excludeSSOParams && SSO_PARAMS.contains(name)) {
                continue;
            }
            // Each pair starts with '&', so the result can be appended to a URL that already has a
            // query. Only the first value of a repeated parameter is kept, and names are not
            // encoded.
            buf.append('&').append(name).append('=')
                    .append(URLEncoder.encode(request.getParameter(name), "UTF-8"));
        }
        return buf.toString();
    }

    /**
     * 重定向前的检查：url为空、是相对地址，或与hostUrl的协议、主机和端口相同时为true
     */
    public static boolean isSameHost(String url, String hostUrl) {
        if (isNull(url)) {
            return true;
        }
        try {
            URI uri = new URI(url);
            URI host = new URI(hostUrl);
            // A relative URL, with no scheme and no authority, passes. Otherwise the scheme and
            // host must match ignoring case, and the ports must be equal. An unspecified port
            // counts as -1, so a target without a port does not match a host URL with port 8080.
            return uri.getScheme() == null && uri.getRawAuthority() == null
                    || host.getScheme() != null && host.getScheme().equalsIgnoreCase(uri.getScheme())
                    && host.getHost() != null && host.getHost().equalsIgnoreCase(uri.getHost())
                    && host.getPort() == uri.getPort();
        } catch (URISyntaxException e) {
            // Input that cannot be parsed on either side counts as a different host.
            return false;
        }
    }

    /**
     * The uri must equal the pattern, where each '*' in the pattern stands for any characters,
     * e.g. /slave/login.jsp or /slave/public/*.
     */
    public static boolean matchURL(String pattern, String uri) {
        if (isNull(pattern) || uri == null) {
            return false;
        }
        String[] parts = pattern.split("\\*", -1);
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        // matches needs the whole uri to fit the pattern, not just a prefix.
        return uri.matches(regex.toString());
    }
}
