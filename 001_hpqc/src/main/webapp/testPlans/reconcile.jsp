<%@ include file="/WEB-INF/jspf/top.jspf" %>
<c:set var="r" value="${it.testPlan}"/>
<p class="section">Requirements of the requirement collections that <a href="${r.about}"><c:out value="${r.title}"/></a> validates, and the test cases of the plan. Reconciling a requirement creates a test case in this plan that validates it.</p>
<c:forEach var="l" items="${r.validatesRequirementCollections}">
<h2><a href="${l.value}"><c:out value="${empty l.label ? l.value : l.label}"/></a></h2>
<div class="section collection" data-uri="<c:out value='${l.value}'/>"></div>
</c:forEach>
<h2>Test cases of the plan</h2><div class="section" id="testCases"></div>
<script>
var uri = "${r.about}";
Array.prototype.forEach.call(document.querySelectorAll(".collection"), function (el) {
	hpqc.get(hpqc.project + "rm/internal/requirementsFromCollection?requirementCollection=" + encodeURIComponent(el.getAttribute("data-uri")), function (list) {
		el.innerHTML = list.length ? "" : "<i>None</i>";
		list.forEach(function (req) {
			var d = document.createElement("div"), a = document.createElement("a"), b = document.createElement("button");
			a.href = req.uri;
			a.target = "_blank";
			a.textContent = req.label;
			b.textContent = "Reconcile";
			b.onclick = function () {
				hpqc.post(uri + "/reconcileRequirement", { requirement: req.uri }, function () { location.reload(); });
			};
			d.appendChild(a);
			d.appendChild(document.createTextNode(" " + req.validatedBy.length + " validating test cases "));
			d.appendChild(b);
			el.appendChild(d);
		});
	}, function (text) { el.textContent = text; });
});
hpqc.load("testCases", hpqc.project + "testPlans/folders/" + encodeURIComponent("${r.identifier}") + "/testCases");
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
