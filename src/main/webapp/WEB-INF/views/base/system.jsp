<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>系统</title></head>
<body>
<h1>系统</h1>
<p>当前用户：<c:out value="${staff.name}"/> (<c:out value="${staff.loginName}"/>)
 <a href="${ctx}/system/loginout">退出</a></p>
<h2>菜单</h2>
<ul id="menus">
<c:forEach items="${menus}" var="menu">
<li data-id="<c:out value='${menu.id}'/>" data-parent="${menu.isParent}">
<c:choose>
<c:when test="${menu.path == '#'}"><c:out value="${menu.name}"/></c:when>
<c:otherwise><a href="${ctx}/<c:out value='${menu.path}'/>"><c:out value="${menu.name}"/></a></c:otherwise>
</c:choose>
</li>
</c:forEach>
</ul>
<script>
// 子菜单：菜单权限懒加载树
function loadChildren(li) {
	fetch('${ctx}/rest/system/menu/permission/permissionLazyTree?id=' + encodeURIComponent(li.dataset.id), {credentials: 'same-origin'})
		.then(function (r) { return r.json(); })
		.then(function (nodes) {
			var ul = document.createElement('ul');
			nodes.forEach(function (n) {
				var item = document.createElement('li');
				item.dataset.id = n.id;
				item.dataset.parent = n.isParent;
				var label = document.createElement(n.path === '#' ? 'span' : 'a');
				if (n.path !== '#') label.href = '${ctx}/' + n.path;
				label.textContent = n.name;
				item.appendChild(label);
				ul.appendChild(item);
				if (n.isParent) loadChildren(item);
			});
			li.appendChild(ul);
		});
}
document.querySelectorAll('#menus > li[data-parent="true"]').forEach(loadChildren);
</script>
</body>
</html>
