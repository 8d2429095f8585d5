<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Select test plans</h1>
<div class="section" id="folders"></div>
<div class="section" id="picked"></div>
<p class="section"><button id="ok">OK</button> <button id="cancel">Cancel</button></p>
<script>
var picked = [];
hpqc.tree("folders", hpqc.project + "testPlans/folders", hpqc.project + "testPlans/", "", function (n) {
	if (n.uri && !picked.some(function (p) { return p["rdf:resource"] == n.uri; })) {
		picked.push({ "oslc:label": n.id + ": " + n.name, "rdf:resource": n.uri });
		hpqc.render("picked", picked.map(function (p) { return { label: p["oslc:label"], uri: p["rdf:resource"] }; }));
	}
});
document.getElementById("ok").onclick = function () { hpqc.respond(picked); };
document.getElementById("cancel").onclick = function () { hpqc.respond([]); };
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
