<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>错误</title></head>
<body>
<h1>错误</h1>
<p>
<c:choose>
<c:when test="${err == '1002'}">会话已失效（账户已在别处登录或会话过期），请重新登录。</c:when>
<c:otherwise>操作出现错误。</c:otherwise>
</c:choose>
</p>
<p>错误码：<span id="err"><c:out value="${err}"/></span></p>
<p><a href="${pageContext.request.contextPath}/system/loginout">返回登录</a></p>
</body>
</html>
