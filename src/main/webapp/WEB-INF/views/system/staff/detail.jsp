<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>人员详情</title>
</head>
<body>
<h1>人员详情</h1>
<p>ID：<c:out value="${id}"/></p>
</body>
</html>
