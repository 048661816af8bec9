<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改人员</title>
</head>
<body>
<h1>修改人员</h1>
<form>
<input type="hidden" name="id" value="<c:out value="${id}"/>">
<label>性别
<select name="sexCode">
<option value=""></option>
<c:forEach items="${sexList}" var="sex"><option value="<c:out value="${sex.code}"/>"><c:out value="${sex.name}"/></option></c:forEach>
</select></label>
<label>职务
<select name="dutyId">
<option value=""></option>
<c:forEach items="${dutyList}" var="duty"><option value="<c:out value="${duty.id}"/>"><c:out value="${duty.name}"/></option></c:forEach>
</select></label>
</form>
</body>
</html>
