<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>客户端列表</title></head>
<body>
<h1>客户端列表</h1>
<p>rm: <c:out value="${rm}"/></p>
<div id="requestAttributeHtml">${requestAttributeHtml}</div>
<p>数据: <a href="${pageContext.request.contextPath}/rest/${rm}">/rest/<c:out value="${rm}"/></a></p>
</body>
</html>
