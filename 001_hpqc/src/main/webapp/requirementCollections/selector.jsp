<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Select requirement collections</h1>
<div class="section" id="folders"></div>
<p class="section"><button id="ok">OK</button> <button id="cancel">Cancel</button></p>
<script>
var picked = {};
hpqc.get(hpqc.project + "requirementCollections/internal/allFolders", function (list) {
	var el = document.getElementById("folders");
	el.innerHTML = "";
	list.forEach(function (f) {
		var l = document.createElement("label"), c = document.createElement("input");
		c.type = "checkbox";
		c.onchange = function () { picked[f.uri] = c.checked ? f.label : null; };
		l.appendChild(c);
		l.appendChild(document.createTextNode(" " + f.label));
		el.appendChild(l);
		el.appendChild(document.createElement("br"));
	});
});
document.getElementById("ok").onclick = function () {
	var r = [];
	for (var u in picked) {
		if (picked[u]) {
			r.push({ "oslc:label": picked[u], "rdf:resource": u });
		}
	}
	hpqc.respond(r);
};
document.getElementById("cancel").onclick = function () { hpqc.respond([]); };
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
