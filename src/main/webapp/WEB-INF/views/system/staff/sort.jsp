<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>人员排序</title>
</head>
<body>
<h1>人员排序</h1>
<form>
<label>人员ID（按顺序，逗号分隔） <input type="text" name="ids"></label>
</form>
</body>
</html>
