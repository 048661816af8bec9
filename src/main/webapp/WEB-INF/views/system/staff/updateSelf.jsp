<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改个人信息</title>
</head>
<body>
<h1>修改个人信息</h1>
<form>
<input type="hidden" name="id" value="<c:out value="${id}"/>">
<label>性别
<select name="sexCode">
<option value=""></option>
<c:forEach items="${sexList}" var="sex"><option value="<c:out value="${sex.code}"/>"><c:out value="${sex.name}"/></option></c:forEach>
</select></label>
</form>
</body>
</html>
