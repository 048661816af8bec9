<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>人员列表</title>
</head>
<body>
<h1>人员列表</h1>
<div id="requestAttribute">${requestAttributeHtml}</div>
<p>数据：<a href="${pageContext.request.contextPath}/rest/${rm}?searchCondition=%5B%5D">${pageContext.request.contextPath}/rest/<c:out value="${rm}"/></a></p>
<form method="post" action="${pageContext.request.contextPath}/${rm}/export_excel">
<button type="submit">导出Excel</button>
</form>
</body>
</html>
