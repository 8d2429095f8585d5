<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.requirement}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Type</th><td><c:out value="${r.type}"/></td></tr>
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Priority</th><td><c:out value="${r.priority}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
</table>
<div>${r.description}</div>
<p><a href="${it.HPServerUrl}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
