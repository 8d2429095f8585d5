<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<c:set var="r" value="${it.testInstance}"/>
<div class="preview">
<b><a href="${r.about}" target="_blank"><c:out value="${r.identifier}: ${r.title}"/></a></b>
<table class="fields">
<tr><th>Status</th><td><c:out value="${r.status}"/></td></tr>
<tr><th>Test case</th><td><a href="${r.runsTestCase.value}" target="_blank"><c:out value="${r.runsTestCase.label}"/></a></td></tr>
<tr><th>Test set</th><td><a href="${r.testSet.value}" target="_blank"><c:out value="${r.testSet.label}"/></a></td></tr>
<tr><th>Tester</th><td><c:out value="${r.actualTester.name}"/></td></tr>
<tr><th>Executed</th><td><c:out value="${r.executionDate}"/></td></tr>
</table>
<p><a href="${r.TDURL}" target="_blank">Open in HP ALM</a></p>
</div>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
