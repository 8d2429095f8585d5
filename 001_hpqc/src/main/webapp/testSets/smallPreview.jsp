<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.testSet}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
</table>
<div>${r.description}</div>
<p><a href="${empty r.TDURL ? it.HPServerUrl : r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
