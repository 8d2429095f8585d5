<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.runStep}"/>
<div class="section">
<p><a href="${r.TDURL}">Open in HP ALM</a></p>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Order</th><td><c:out value="${r.stepOrder}"/></td></tr>
<tr><th>Run</th><td><a href="${r.testRun.value}"><c:out value="${r.testRun.label}"/></a></td></tr>
<tr><th>Test case</th><td><a href="${r.runsTestCase.value}"><c:out value="${r.runsTestCase.label}"/></a></td></tr>
<tr><th>Executed</th><td><c:out value="${r.executionDate}"/></td></tr>
<tr><th>Related change requests</th><td><c:set var="links" value="${r.relatedChangeRequest}"/><%@ include file="/WEB-INF/jspf/links.jspf" %></td></tr>
</table>
</div>
<h2>Description</h2><div class="section">${r.description}</div>
<h2>Expected</h2><div class="section">${r.expected}</div>
<h2>Actual</h2><div class="section">${r.actual}</div>
<h2>Defects linked in HP ALM</h2><div class="section" id="defects"></div>
<script>hpqc.load("defects", "${r.about}/internal/linkedDefects");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
