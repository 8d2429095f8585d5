<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.requirementFolder}"/>
<p class="section">Remote requirement collections to reconcile with <a href="${r.about}"><c:out value="${r.title}"/></a>: those that reference it, or one you choose. Reconciling a requirement creates its copy in this folder.</p>
<p class="section"><button id="choose">Choose a collection...</button></p>
<div id="dialog"></div>
<div id="collections"></div>
<script>
var uri = "${r.about}";
function show(collection, label) {
	var h = document.createElement("h2"), link = document.createElement("a"), el = document.createElement("div");
	link.href = collection;
	link.target = "_blank";
	link.textContent = label || collection;
	h.appendChild(link);
	el.className = "section";
	document.getElementById("collections").appendChild(h);
	document.getElementById("collections").appendChild(el);
	hpqc.get(uri + "/reconcile/requirements?requirementCollection=" + encodeURIComponent(collection), function (list) {
		el.innerHTML = list.length ? "" : "<i>None</i>";
		list.forEach(function (req) {
			var d = document.createElement("div"), a = document.createElement("a"), b = document.createElement("button");
			a.href = req.uri;
			a.target = "_blank";
			a.textContent = req.label;
			b.textContent = "Reconcile";
			b.onclick = function () {
				hpqc.post(uri + "/reconcileRequirement", { requirement: req.uri }, function () { b.disabled = true; b.textContent = "Done"; });
			};
			d.appendChild(a);
			d.appendChild(document.createTextNode(" " + (req.status || "") + " " + (req.references || []).length + " local copies "));
			d.appendChild(b);
			el.appendChild(d);
		});
	});
}
hpqc.get(hpqc.project + "requirementCollections/internal/referencesRequirementCollections?uri=" + encodeURIComponent(uri), function (list) {
	list.forEach(function (c) { show(c.uri, c.label); });
});
document.getElementById("choose").onclick = function () {
	hpqc.get(hpqc.project + "projectAssociations?type=related-to-rm", function (a) {
		var services = hpqc.find(a, "services");
		if (!services) {
			hpqc.message("This project has no associated requirements management project.");
			return;
		}
		hpqc.get(hpqc.project + "rm/collection/selector/dialog?services=" + encodeURIComponent(services), function (d) { hpqc.frame("dialog", d); });
	});
};
hpqc.listen(function (results) {
	document.getElementById("dialog").innerHTML = "";
	results.forEach(function (c) { show(c["rdf:resource"], c["oslc:label"]); });
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
