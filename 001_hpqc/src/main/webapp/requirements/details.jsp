<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.requirement}"/>
<div class="section">
<p><a href="${it.HPServerUrl}">Open in HP ALM</a></p>
<table class="fields">
<tr><th>Type</th><td><c:out value="${r.type}"/></td></tr>
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Priority</th><td><c:out value="${r.priority}"/></td></tr>
<tr><th>Target release</th><td><c:out value="${r.targetRel}"/></td></tr>
<tr><th>Target cycle</th><td><c:out value="${r.targetCycle}"/></td></tr>
<tr><th>Parent</th><td><a href="${it.parent.about}"><c:out value="${it.parent.title}"/></a></td></tr>
<tr><th>Author</th><td><c:set var="persons" value="${r.contributors}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Subjects</th><td><c:forEach var="s" items="${r.subjects}"><c:out value="${s}"/> </c:forEach></td></tr>
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
<c:forEach var="cf" items="${r.customFields}"><tr><th><c:out value="${cf.key}"/></th><td><c:out value="${cf.value}"/></td></tr></c:forEach>
<tr><th>Validated by</th><td><c:set var="links" value="${r.validatedBy}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
<tr><th>Affected by</th><td><c:set var="links" value="${r.affectedBy}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
<tr><th>References</th><td><c:set var="links" value="${r.references}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Rich text</h2><div class="section">${r.richContent}</div>
<h2>Comments</h2><div class="section">${r.comments}</div>
<h2>Test cases</h2><div class="section" id="links"></div>
<h2>Validated by</h2><div class="section" id="validatedBy"></div>
<h2>Referenced requirements: updates</h2><div class="section" id="reconcile"></div>
<h2>Remote requirements referencing this one</h2><div class="section" id="remote"></div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>
var uri = "${r.about}";
hpqc.load("links", uri + "/internal/links");
hpqc.load("validatedBy", uri + "/internal/validatedBy");
hpqc.load("defects", uri + "/internal/linkedDefects");
hpqc.load("remote", hpqc.project + "requirements/internal/referencesRequirements?uri=" + encodeURIComponent(uri));
hpqc.reconcile("reconcile", hpqc.project, uri);
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
