<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.changeRequest}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Severity</th><td><c:out value="${r.severity}"/></td></tr>
<tr><th>Priority</th><td><c:out value="${r.priority}"/></td></tr>
<tr><th>Detected by</th><td><c:set var="persons" value="${r.creators}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
</table>
<p><a href="${r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
