<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="content" class="section">
<h1>Authorize application</h1>
<p><b><c:out value="${consumerName}"/></b> is requesting access to your <c:out value="${applicationName}"/> data. Allow?</p>
<c:if test="${not callbackConfirmed}"><p>Only continue if you started this request from <c:out value="${consumerName}"/>.</p></c:if>
<form id="authorize">
<input type="hidden" name="requestToken" value="<c:out value='${requestToken}'/>">
<input type="hidden" id="callback" value="<c:out value='${callback}'/>">
<button>Allow</button> <button type="button" id="cancel">Deny</button>
</form>
</div>
<%@ include file="/WEB-INF/jspf/oauth.jspf" %>
<script>hpqcOAuthForm("authorize", "${ctx}/rest/oauth/internal/approveToken");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
