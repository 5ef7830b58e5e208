<%@ page contentType="text/html; charset=UTF-8" import="webclient.subsys.SubSystem" %><%
// 平台统一登录时提交的用户名(id)和密码(pw)，登录成功时用header slave-login告诉平台
if (SubSystem.login(request, request.getParameter("id"), request.getParameter("pw"))) {
	response.setHeader("slave-login", "ok");
}
%>
