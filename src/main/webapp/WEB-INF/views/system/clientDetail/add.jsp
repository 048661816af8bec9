<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>新增客户端</title></head>
<body>
<h1>新增客户端</h1>
<h2>本地资源</h2>
<c:choose>
<c:when test="${not empty resource}">
<table>
<tr><th>id</th><td><c:out value="${resource.id}"/></td></tr>
<tr><th>名称</th><td><c:out value="${resource.name}"/></td></tr>
<tr><th>resourceKey</th><td><c:out value="${resource.resourceKey}"/></td></tr>
</table>
</c:when>
<c:otherwise><p>无</p></c:otherwise>
</c:choose>
</body>
</html>
