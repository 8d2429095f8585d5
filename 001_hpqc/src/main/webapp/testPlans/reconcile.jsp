<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testPlan}"/>
<p class="section">Requirements of the requirement collections that <a href="${r.about}"><c:out value="${r.title}"/></a> validates, and the test cases of the plan.</p>
<c:forEach var="l" items="${r.validatesRequirementCollections}">
<h2><a href="${l.value}"><c:out value="${empty l.label ? l.value : l.label}"/></a></h2>
<div class="section collection" data-uri="<c:out value='${l.value}'/>"></div>
</c:forEach>
<h2>Test cases of the plan</h2><div class="section" id="testCases"></div>
<script>
Array.prototype.forEach.call(document.querySelectorAll(".collection"), function (el) {
	hpqc.load(el, hpqc.project + "rm/internal/requirementsFromCollection?requirementCollection=" + encodeURIComponent(el.getAttribute("data-uri")));
});
hpqc.load("testCases", hpqc.project + "testPlans/folders/" + encodeURIComponent("${r.identifier}") + "/testCases");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
