<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testSet}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a> | <a href="${r.about}/audits">History</a></p>
<table class="fields">
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
<tr><th>Related change requests</th><td><c:set var="links" value="${r.relatedChangeRequest}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Test instances</h2><div class="section" id="instances"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var uri = "${r.about}";
hpqc.load("instances", uri + "/internal/testInstances");
hpqc.load("defects", uri + "/internal/linkedDefects");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
