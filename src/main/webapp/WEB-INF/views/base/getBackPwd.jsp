<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>找回密码</title></head>
<body>
<h1>找回密码</h1>
<p>请联系系统管理员重置密码。</p>
<p><a href="${pageContext.request.contextPath}/system/loginout">返回登录</a></p>
</body>
</html>
