<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>403 无权访问</title></head>
<body>
<h1>403 无权访问</h1>
<p>没有访问该页面的权限。</p>
<p>错误码：<span id="err"><c:out value="${err}"/></span></p>
<p><a href="${pageContext.request.contextPath}/system">返回系统</a></p>
</body>
</html>
