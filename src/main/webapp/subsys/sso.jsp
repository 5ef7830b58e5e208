<%@ page contentType="text/html; charset=UTF-8" import="webclient.subsys.SubSystemLoginAction" %><%
// 平台登录子应用: sysid, sessionId(子应用的session), hastriedtologin, ssourl, 可选checkloginjsp, masterurl
try {
	SubSystemLoginAction.execute(request, response);
} catch (Exception e) {
	e.printStackTrace();
	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
}
%>
