<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>修改密码</title></head>
<body>
<h1>修改密码</h1>
<p>密码需要修改。</p>
<form id="pwdForm">
<p><label>原密码 <input type="password" name="prePassword"></label></p>
<p><label>新密码 <input type="password" name="password"></label></p>
<p><button type="submit">修改</button></p>
</form>
<p id="msg"></p>
<p><a href="${pageContext.request.contextPath}/system/loginout">返回登录</a></p>
<script>
document.getElementById('pwdForm').onsubmit = function (e) {
	e.preventDefault();
	var body = new URLSearchParams(new FormData(this));
	fetch('${pageContext.request.contextPath}/rest/system/staff/putPwd?' + body.toString(), {method: 'PUT', credentials: 'same-origin'})
		.then(function (r) { document.getElementById('msg').textContent = r.ok ? '已修改' : '修改失败'; });
};
</script>
</body>
</html>
