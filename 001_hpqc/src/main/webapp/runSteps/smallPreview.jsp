<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.runStep}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Run</th><td><c:out value="${r.testRun.label}"/></td></tr>
<tr><th>Expected</th><td>${r.expected}</td></tr>
<tr><th>Actual</th><td>${r.actual}</td></tr>
</table>
<p><a href="${empty r.TDURL ? it.HPServerUrl : r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
