<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.changeRequest}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a> | <a href="${r.about}/audits">History</a></p>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Severity</th><td><c:out value="${r.severity}"/></td></tr>
<tr><th>Priority</th><td><c:out value="${r.priority}"/></td></tr>
<tr><th>Detected by</th><td><c:set var="persons" value="${r.creators}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Assigned to</th><td><c:set var="persons" value="${r.contributors}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Comments</h2><div class="section">${it.comments}</div>
<h2>Links to change management</h2>
<p class="section"><button onclick="pick('defect', 'addRelatedChangeRequest', 'related')">Link related change request</button>
<button onclick="pick('planItem', 'addAffectsPlanItemLink', 'affects')">Link affected plan item</button></p>
<div class="section" id="dialog" data-title="<c:out value='${r.title}'/>"></div>
<div class="section" id="links"></div>
<h2>Linked in HP ALM</h2><div class="section" id="entities"></div>
<script>
var uri = "${r.about}", title = document.getElementById("dialog").getAttribute("data-title"), cm = "${it.cmServiceURI}", pending;
function pick(kind, action, param) {
	pending = [action, param];
	hpqc.get(hpqc.project + "projectAssociations?type=tests", function (a) {
		var services = hpqc.find(a, "services");
		if (!services) {
			hpqc.message("This project has no associated change management project.");
			return;
		}
		hpqc.get(cm + "/" + kind + "/selector/dialog?services=" + encodeURIComponent(services), function (d) { hpqc.frame("dialog", d); });
	});
}
hpqc.listen(function (results) {
	document.getElementById("dialog").innerHTML = "";
	if (results.length) {
		var p = { title: title, uri: uri };
		p[pending[1]] = JSON.stringify(results);
		hpqc.post(uri + "/internal/" + pending[0], p, function () { location.reload(); });
	}
});
function remover(action, param) {
	return function (item) {
		var p = { uri: uri };
		p[param] = item.uri;
		hpqc.post(uri + "/internal/" + action, p, function () { location.reload(); });
	};
}
hpqc.get(uri + "/internal/links", function (d) {
	hpqc.render("links", d, { related: remover("removeRelatedChangeRequest", "related"), affects: remover("removeAffectsPlanItemLink", "affects") });
});
hpqc.load("entities", uri + "/internal/linkedEntities");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
