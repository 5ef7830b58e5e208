<%@ page contentType="text/html; charset=UTF-8" import="webclient.sso.SlaveSystem" %><%
// 主系统统一登出时调用
SlaveSystem.logOut(request);
%>
