<%@ include file="/WEB-INF/jspf/top.jspf" %>
<p class="section"><a href="${it.HPServerUrl}">Open HP ALM</a> |
<button onclick="hpqc.open(hpqc.project + 'testPlans/creator')">New test plan</button>
<button onclick="hpqc.open(hpqc.project + 'testCases/creator')">New test case</button></p>
<h2>Recent test plans</h2>
<ul class="section"><c:forEach var="tp" items="${it.testPlans}"><li><a href="${tp.about}"><c:out value="${tp.identifier}: ${tp.title}"/></a></li></c:forEach></ul>
<h2>Test plan folders</h2><div class="section" id="folders"></div>
<h2>Recent test cases</h2><div class="section" id="recent"></div>
<h2>My test cases</h2><div class="section" id="mine"></div>
<h2>Favorites</h2><div class="section" id="favorites"></div>
<script>
var base = hpqc.project + "testCases/";
hpqc.tree("folders", hpqc.project + "testPlans/folders", hpqc.project + "testPlans/", "/testCases", function (n) {
	if (!n.folderUri && n.uri) {
		location.href = n.uri;
	}
});
hpqc.load("recent", base + "internal/recentTestCases");
hpqc.load("mine", base + "internal/myTestCases");
hpqc.favorites("favorites", hpqc.project, "test", base);
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
