<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<p class="section"><b><c:out value="${applicationName}"/></b> consumer <b><c:out value="${empty consumerName ? consumerKey : consumerName}"/></b> is already approved.</p>
<p class="section"><a href="${ctx}/rest/oauth/admin" target="_blank">Manage consumers</a></p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
