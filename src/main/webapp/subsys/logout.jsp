<%@ page contentType="text/html; charset=UTF-8" import="webclient.subsys.SubSystem" %><%
// 平台统一登出时调用
SubSystem.logOut(request);
%>
