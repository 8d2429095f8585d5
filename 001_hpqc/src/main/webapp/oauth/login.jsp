<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="content" class="section">
<h1>Connect to <c:out value="${applicationName}"/></h1>
<p><b><c:out value="${consumerName}"/></b> is requesting access to your <c:out value="${applicationName}"/> data. Enter your user name and password to continue.</p>
<c:if test="${not callbackConfirmed}"><p>Only continue if you started this request from <c:out value="${consumerName}"/>.</p></c:if>
<form id="login">
<input type="hidden" name="requestToken" value="<c:out value='${requestToken}'/>">
<input type="hidden" id="callback" value="<c:out value='${callback}'/>">
<table class="fields">
<tr><th>User name</th><td><input name="id" required autofocus></td></tr>
<tr><th>Password</th><td><input name="password" type="password"></td></tr>
</table>
<button>OK</button> <button type="button" id="cancel">Cancel</button>
</form>
</div>
<%@ include file="/WEB-INF/jspf/oauth.jspf" %>
<script>hpqcOAuthForm("login", "${ctx}/rest/oauth/login");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
