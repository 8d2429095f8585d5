<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div class="banner"><a href="${ctx}/rest/domains">HP ALM OSLC Adapter</a> <span class="right"><a href="${it.signOutUrl}">Log out</a></span></div>
<h2>Not found</h2>
<p class="section"><c:out value="${it.message}"/></p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
