<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testInstance}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a> | <a href="${r.about}/audits">History</a></p>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Test case</th><td><a href="${r.runsTestCase.value}"><c:out value="${r.runsTestCase.label}"/></a></td></tr>
<tr><th>Test set</th><td><a href="${r.testSet.value}"><c:out value="${r.testSet.label}"/></a></td></tr>
<tr><th>Order</th><td><c:out value="${r.testOrder}"/></td></tr>
<tr><th>Cycle</th><td><c:out value="${r.cycle}"/></td></tr>
<tr><th>Type</th><td><c:out value="${r.subType}"/></td></tr>
<tr><th>Tester</th><td><c:out value="${r.actualTester.name}"/></td></tr>
<tr><th>Executed</th><td><c:out value="${r.executionDate}"/></td></tr>
<tr><th>Related change requests</th><td><c:set var="links" value="${r.relatedChangeRequest}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Blocked by</h2>
<p class="section"><button onclick="hpqc.open(cm + '/defect/selector?' + q)">Link defect</button> <button onclick="hpqc.open(cm + '/defect/creator?' + q)">New defect</button></p>
<div class="section" id="blockedBy"></div>
<h2>Runs</h2><div class="section" id="runs"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var uri = "${r.about}", id = "${r.identifier}", testCase = "${r.testCaseID}", cm = "${it.cmServiceURI}";
var q = hpqc.form({ testCase: testCase, testInstance: id });
hpqc.load("blockedBy", uri + "/internal/blockedBy?testCaseID=" + encodeURIComponent(testCase), function (item) {
	hpqc.post(uri + "/internal/removeBlockedBy", { testCaseID: testCase, changeRequest: item.uri }, function () { location.reload(); });
});
hpqc.load("runs", hpqc.project + "testInstances/internal/runs?" + hpqc.form({ testCaseID: testCase, testInstance: "${r.testInstance}", testCyclId: id }));
hpqc.load("defects", uri + "/internal/linkedDefects");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
