<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>从系统</title></head>
<body>
<p>从系统页面</p>
</body>
</html>
