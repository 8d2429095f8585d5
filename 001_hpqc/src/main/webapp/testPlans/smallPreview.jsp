<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.testPlan}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Owner</th><td><c:set var="persons" value="${r.creators}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
</table>
<div>${r.description}</div>
<p><a href="${it.HPServerUrl}" target="_blank">Open HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
