<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.requirementFolder}"/>
<div class="section">
<p><a href="${it.HPServerUrl}">Open in HP ALM</a> | <a href="${r.about}/reconcile">Reconcile with the remote collection</a> | <a href="${r.about}/export/requirements">Export requirements (XML)</a></p>
<table class="fields">
<tr><th>Parent</th><td><a href="${it.parent.about}"><c:out value="${it.parent.title}"/></a></td></tr>
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
<tr><th>Uses</th><td><c:forEach var="u" items="${r.uses}"><a href="${u}"><c:out value="${u}"/></a><br></c:forEach></td></tr>
<tr><th>Affected by</th><td><c:set var="links" value="${r.affectedBy}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Requirements</h2><div class="section" id="requirements"></div>
<h2>Child collections</h2><div class="section" id="children"></div>
<h2>Suspect requirements</h2><div class="section" id="suspect"></div>
<h2>Remote collections referencing this one</h2><div class="section" id="remote"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var uri = "${r.about}";
hpqc.load("requirements", uri + "/requirementLinks");
hpqc.load("children", uri + "/internal/childRequirementFolders");
hpqc.load("suspect", uri + "/internal/suspectRequirements");
hpqc.load("remote", hpqc.project + "requirementCollections/internal/referencesRequirementCollections?uri=" + encodeURIComponent(uri));
hpqc.load("defects", uri + "/internal/linkedDefects");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
