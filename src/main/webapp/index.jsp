<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.jalmetec.sso.client.utils.SsoUserUtil" %>
<html>
<head><title>主页</title></head>
<body>
<p>当前用户: <span id="user"><%= SsoUserUtil.getCurrentUser(request) %></span></p>
</body>
</html>
