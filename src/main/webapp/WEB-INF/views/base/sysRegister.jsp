<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>系统注册</title></head>
<body>
<h1>系统未注册</h1>
<p>本机注册码：</p>
<pre id="registerSerail"><c:out value="${registerSerail}"/></pre>
<p>产品检查结果：</p>
<pre id="result"><c:out value="${result}"/></pre>
<c:if test="${not empty param.error}"><p class="error">错误码：<c:out value="${param.error}"/><c:if test="${not empty param.times}">，剩余次数：<c:out value="${param.times}"/></c:if></p></c:if>
</body>
</html>
