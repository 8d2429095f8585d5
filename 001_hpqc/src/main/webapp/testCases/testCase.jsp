<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testCase}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a></p>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Type</th><td><c:out value="${r.subtypeID}"/></td></tr>
<tr><th>Test plan</th><td><a href="${it.testPlan.about}"><c:out value="${it.testPlan.title}"/></a></td></tr>
<tr><th>Designer</th><td><c:set var="persons" value="${r.contributors}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Subjects</th><td><c:forEach var="s" items="${r.subjects}"><c:out value="${s}"/> </c:forEach></td></tr>
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
<c:forEach var="cf" items="${r.customFields}"><tr><th><c:out value="${cf.key}"/></th><td><c:out value="${cf.value}"/></td></tr></c:forEach>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Comments</h2><div class="section">${r.comments}</div>
<h2>Links</h2>
<p class="section">
<button onclick="hpqc.open(cm + '/defect/selector?testCase=' + id)">Link defect</button>
<button onclick="hpqc.open(cm + '/defect/creator?testCase=' + id)">New defect</button>
<button onclick="hpqc.open(cm + '/planItem/selector?testCase=' + id)">Link plan item</button>
<button onclick="hpqc.open(cm + '/planItem/creator?testCase=' + id)">New plan item</button>
<button onclick="hpqc.open(rm + '/requirement/selector?testCase=' + id)">Link requirement</button>
</p>
<div class="section" id="links"></div>
<h2>Validated requirements: updates</h2><div class="section" id="reconcile"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var cm = "${it.cmServiceURI}", rm = "${it.rmServiceURI}", id = "${r.identifier}", uri = "${r.about}";
function remover(action, param) {
	return function (item) {
		var p = { testCase: uri };
		p[param] = item.uri;
		hpqc.post(uri + "/internal/" + action, p, function () { location.reload(); });
	};
}
hpqc.get(uri + "/internal/links", function (d) {
	hpqc.render("links", d, { validates: remover("removeRequirement", "requirement"), tests: remover("removePlanItem", "changeRequest"),
		related: remover("removeRelatedChangeRequest", "changeRequest") });
});
hpqc.reconcile("reconcile", hpqc.project, uri);
hpqc.load("defects", uri + "/internal/linkedDefects");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
