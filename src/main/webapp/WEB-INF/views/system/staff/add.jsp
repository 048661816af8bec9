<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增人员</title>
</head>
<body>
<h1>新增人员</h1>
<form method="post" action="${pageContext.request.contextPath}/rest/system/staff">
<label>名称 <input type="text" name="name"></label>
<label>登录名 <input type="text" name="loginName"></label>
<label>密码 <input type="text" name="password" value="<c:out value="${defaultPw}"/>"></label>
<label>部门ID <input type="text" name="departmentId"></label>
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
<button type="submit">保存</button>
</form>
</body>
</html>
