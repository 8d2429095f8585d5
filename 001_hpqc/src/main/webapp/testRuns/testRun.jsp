<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testRun}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a> | <a href="${r.about}/audits">History</a></p>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>State</th><td><c:out value="${r.state}"/></td></tr>
<tr><th>Test instance</th><td><a href="${r.producedByTestExecutionRecord.about}"><c:out value="${r.producedByTestExecutionRecord.title}"/></a></td></tr>
<tr><th>Test case</th><td><a href="${r.reportsOnTestCase}"><c:out value="${r.reportsOnTestCase}"/></a></td></tr>
<tr><th>Tester</th><td><c:out value="${r.contributor.name}"/></td></tr>
<tr><th>Executed</th><td><c:out value="${r.executionDate}"/></td></tr>
<tr><th>Duration</th><td><c:out value="${r.duration}"/></td></tr>
<tr><th>Cycle</th><td><c:out value="${r.cycleName}"/></td></tr>
<tr><th>Host</th><td><c:out value="${r.host}"/></td></tr>
<tr><th>Operating system</th><td><c:out value="${r.osName} ${r.osServicePack} ${r.osBuild}"/></td></tr>
<tr><th>Draft</th><td><c:out value="${r.draft}"/></td></tr>
</table>
</div>
<h2>Comments</h2><div class="section">${r.comments}</div>
<h2>Steps</h2><div class="section" id="steps"></div>
<h2>Affected by</h2>
<p class="section"><button onclick="hpqc.open(cm + '/defect/selector?testRun=' + id)">Link defect</button> <button onclick="hpqc.open(cm + '/defect/creator?testRun=' + id)">New defect</button></p>
<div class="section" id="affectedBy"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var uri = "${r.about}", id = "${r.identifier}", cm = "${it.cmServiceURI}";
hpqc.load("steps", uri + "/internal/steps");
hpqc.load("affectedBy", uri + "/internal/affectedBy", function (item) {
	hpqc.post(uri + "/internal/removeAffectedBy", { changeRequest: item.uri }, function () { location.reload(); });
});
hpqc.load("defects", uri + "/internal/linkedDefects");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
