<%@ page contentType="text/html; charset=UTF-8" import="webclient.sso.SlaveSystem" %><%
// 主系统统一登陆时提交的用户名(id)和密码(pw)，登陆成功时用header slave-login告诉主系统
if (SlaveSystem.login(request, request.getParameter("id"), request.getParameter("pw"))) {
	response.setHeader("slave-login", "ok");
}
%>
