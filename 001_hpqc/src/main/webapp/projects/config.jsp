<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Configure project <c:out value="${it.project.title}"/></h1>
<h2>Associations</h2>
<div class="section" id="associations"></div>
<form id="association" class="section">
<table class="fields">
<tr><th>Link type</th><td><select name="type"><c:forTokens var="t" items="tests,validates,related-to,related-to-rm,tracks-rm,implements,tracks-changes" delims=","><option>${t}</option></c:forTokens></select></td></tr>
<tr><th>Title</th><td><input name="title" size="50" required></td></tr>
<tr><th>Project area URI (details)</th><td><input name="details" size="60" required></td></tr>
<tr><th>Services URI</th><td><input name="services" size="60" required></td></tr>
<tr><th>Consumer registry URI</th><td><input name="registry" size="60" required></td></tr>
</table>
<button>Add association</button>
</form>
<p class="section">Root services of a friend: <input id="rootservices" size="60"> <button id="webui">Open its web UI</button> (<a href="${it.servicesBaseUrl}setup/consumers">friends</a>)</p>
<h2>Suspect profiles</h2>
<div class="section" id="profiles"></div>
<h2>Mappings</h2>
<div class="section">
<c:forTokens var="m" items="testCase,requirement" delims=",">
<form method="post" enctype="multipart/form-data" action="${it.project.about}/mappings/${m}?X-HPQM-CSRF-Prevent=${pageContext.session.id}">
<b>${m}</b>: <a href="${it.project.about}/mappings/${m}/download">download</a> | upload <input type="file" name="file" required> <button>Upload</button>
</form>
</c:forTokens>
</div>
<script>
var project = "${it.project.about}/";
function associations() {
	hpqc.load("associations", project + "projectAssociationLinks", function (a) {
		hpqc.request("DELETE", project + "projectAssociations?" + hpqc.form({ type: a.type, resource: a.uri }), null, "application/x-www-form-urlencoded", associations);
	});
}
function xml(s) {
	return s.replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/"/g, "&quot;");
}
document.getElementById("association").onsubmit = function (e) {
	e.preventDefault();
	var f = e.target;
	var body = '<jp:link xmlns:jp="http://jazz.net/xmlns/prod/jazz/process/1.0/" xmlns:oslc_disc="http://open-services.net/xmlns/discovery/1.0/"'
		+ ' xmlns:dcterms="http://purl.org/dc/terms/" xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">'
		+ '<jp:link-type>' + xml(f.type.value) + '</jp:link-type><oslc_disc:ServiceProvider>'
		+ '<dcterms:title>' + xml(f.title.value) + '</dcterms:title>'
		+ '<oslc_disc:details rdf:resource="' + xml(f.details.value) + '"/>'
		+ '<oslc_disc:services rdf:resource="' + xml(f.services.value) + '"/>'
		+ '<jp:consumerRegistry rdf:resource="' + xml(f.registry.value) + '"/>'
		+ '</oslc_disc:ServiceProvider></jp:link>';
	hpqc.request("POST", project + "projectAssociations", body, "application/xml", associations);
};
document.getElementById("webui").onclick = function () {
	hpqc.get("${it.servicesBaseUrl}discovery/discoverWebUI?rootservices=" + encodeURIComponent(document.getElementById("rootservices").value), function (d) {
		if (d.webUI) {
			window.open(d.webUI);
		} else {
			hpqc.message("The friend has no web UI.");
		}
	});
};
hpqc.get(project + "suspectProfiles", function (list) {
	var el = document.getElementById("profiles");
	el.innerHTML = list.length ? "" : "<i>None</i>";
	list.forEach(function (p) {
		var l = document.createElement("label"), c = document.createElement("input");
		c.type = "checkbox";
		c.checked = p.selected;
		c.onchange = function () {
			hpqc.post(project + (c.checked ? "addSuspectProfile" : "removeSuspectProfile"), { uri: p.uri, provider: p.provider, title: p.title });
		};
		l.appendChild(c);
		l.appendChild(document.createTextNode(" " + p.title));
		el.appendChild(l);
		el.appendChild(document.createElement("br"));
	});
});
associations();
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
