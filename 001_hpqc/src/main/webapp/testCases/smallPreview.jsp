<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.testCase}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Type</th><td><c:out value="${r.subtypeID}"/></td></tr>
<tr><th>Designer</th><td><c:set var="persons" value="${r.contributors}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
</table>
<div>${r.description}</div>
<p><a href="${r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
