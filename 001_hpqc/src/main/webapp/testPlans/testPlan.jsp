<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testPlan}"/>
<div class="section">
<p><a href="${it.HPServerUrl}">Open HP ALM</a> | <a href="${r.about}/reconcile">Reconcile with requirements</a> |
<button onclick="hpqc.open(hpqc.project + 'testCases/creator')">New test case</button></p>
<table class="fields">
<tr><th>Parent</th><td><a href="${it.parent.about}"><c:out value="${it.parent.title}"/></a></td></tr>
<tr><th>Owner</th><td><c:set var="persons" value="${r.creators}"/><%@ include file="/WEB-INF/jspf/persons.jspf" %></td></tr>
<tr><th>Created</th><td><c:out value="${r.created}"/></td></tr>
<tr><th>Modified</th><td><c:out value="${r.modified}"/></td></tr>
<tr><th>Validated requirement collections</th><td><c:set var="links" value="${r.validatesRequirementCollections}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
<tr><th>Related change requests</th><td><c:set var="links" value="${r.relatedChangeRequests}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Test cases and folders</h2><div class="section" id="testCases"></div>
<script>hpqc.load("testCases", hpqc.project + "testPlans/folders/" + encodeURIComponent("${r.identifier}") + "/testCases");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
