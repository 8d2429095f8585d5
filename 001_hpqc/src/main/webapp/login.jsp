<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Log in to HP ALM</h1>
<form id="login" class="section">
<table class="fields">
<tr><th><label for="j_username">User name</label></th><td><input id="j_username" name="j_username" autofocus required></td></tr>
<tr><th><label for="j_password">Password</label></th><td><input id="j_password" name="j_password" type="password"></td></tr>
</table>
<input type="hidden" name="sso_username" value="<c:out value='${sso_username}'/>">
<input type="hidden" id="originalRequest" value="<c:out value='${originalRequest}'/>">
<button>Log in</button>
</form>
<script>
document.getElementById("login").onsubmit = function (e) {
	e.preventDefault();
	var f = e.target;
	hpqc.post("${ctx}/rest/users/login", { j_username: f.j_username.value, j_password: f.j_password.value, sso_username: f.sso_username.value },
		function () { location.href = document.getElementById("originalRequest").value || "${ctx}/rest/domains"; });
};
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
