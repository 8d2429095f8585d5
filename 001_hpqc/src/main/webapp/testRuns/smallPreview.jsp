<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.testRun}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Executed</th><td><c:out value="${r.executionDate}"/></td></tr>
<tr><th>Duration</th><td><c:out value="${r.duration}"/></td></tr>
<tr><th>Host</th><td><c:out value="${r.host}"/></td></tr>
</table>
<p><a href="${empty r.TDURL ? it.HPServerUrl : r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
