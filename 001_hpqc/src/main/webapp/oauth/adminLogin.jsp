<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="content" class="section">
<h1><c:out value="${applicationName}"/> - Log in</h1>
<form id="login">
<input type="hidden" id="callback" value="<c:out value='${callback}'/>">
<table class="fields">
<tr><th>User name</th><td><input name="id" required autofocus></td></tr>
<tr><th>Password</th><td><input name="password" type="password"></td></tr>
</table>
<button>Continue</button> <button type="button" id="cancel">Cancel</button>
</form>
</div>
<%@ include file="/WEB-INF/jspf/oauth.jspf" %>
<script>hpqcOAuthForm("login", "${ctx}/rest/oauth/adminLogin");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
