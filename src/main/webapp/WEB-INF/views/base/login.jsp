<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>登录</title></head>
<body>
<h1>登录</h1>
<c:if test="${not empty param.error}">
<p class="error">
<c:choose>
<c:when test="${param.error == '1003'}">验证码错误</c:when>
<c:when test="${param.error == '1004'}">用户名或密码错误，还可以尝试 <c:out value="${param.times}"/> 次</c:when>
<c:when test="${param.error == '1005'}">登录错误次数已用完</c:when>
<c:when test="${param.error == '1010'}">用户名或密码错误</c:when>
<c:when test="${param.error == '1011'}">没有任何菜单权限</c:when>
<c:when test="${param.error == '1012'}">用户不存在</c:when>
<c:otherwise>登录失败</c:otherwise>
</c:choose>
(<c:out value="${param.error}"/>)
</p>
</c:if>
<form method="post" action="${ctx}/system/login">
<p><label>用户名 <input type="text" name="username" value="<c:out value='${userName}'/>"></label></p>
<c:if test="${isRemPassword == 'true'}"><c:set var="remPassword" value="${password}"/></c:if>
<p><label>密码 <input type="password" name="password" value="<c:out value='${remPassword}'/>"></label></p>
<p><label>验证码 <input type="text" name="validCode" autocomplete="off"></label>
<img src="${ctx}/system/validCode" alt="验证码" onclick="this.src='${ctx}/system/validCode?'+new Date().getTime()"></p>
<p><label><input type="checkbox" name="remember-me" <c:if test="${isRemPassword == 'true'}">checked</c:if>> 记住密码</label></p>
<p><button type="submit">登录</button> <a href="${ctx}/system/getBackPwd">找回密码</a></p>
</form>
</body>
</html>
