<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>菜单排序</title></head>
<body>
<h1>菜单排序</h1>
<%-- the model: request attributes other than the framework's own --%>
<dl>
<c:forEach items="${requestScope}" var="e"><c:if test="${!fn:contains(e.key, '.') && !fn:startsWith(e.key, '#') && !fn:startsWith(e.key, '_')}">
<dt><c:out value="${e.key}"/></dt><dd><c:out value="${e.value}"/></dd>
</c:if></c:forEach>
</dl>
</body>
</html>
