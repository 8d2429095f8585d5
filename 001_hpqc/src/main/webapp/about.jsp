<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>About the HP ALM OSLC Adapter</h1>
<table class="fields section">
<tr><th>Version</th><td><c:out value="${it.version}"/></td></tr>
<tr><th>Build timestamp</th><td><c:out value="${it.timestamp}"/></td></tr>
<tr><th>Build Java version</th><td><c:out value="${it.buildJavaVersion}"/></td></tr>
<tr><th>Runtime Java version</th><td><c:out value="${it.runtimeJavaVersion}"/></td></tr>
<tr><th>Root services</th><td><a href="${it.rootservicesURL}"><c:out value="${it.rootservicesURL}"/></a></td></tr>
<tr><th>Public URI</th><td><c:out value="${it.publicURI}"/></td></tr>
<tr><th>HP ALM server</th><td><c:out value="${it.hpServerURL}"/></td></tr>
</table>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
