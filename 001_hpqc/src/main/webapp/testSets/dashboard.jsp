<%@ include file="/WEB-INF/jspf/top.jspf" %>
<p class="section"><a href="${it.HPServerUrl}">Open the test lab in HP ALM</a></p>
<h2>Test sets</h2>
<ul class="section"><c:forEach var="ts" items="${it.testSets}"><li><a href="${ts.about}"><c:out value="${ts.identifier}: ${ts.title}"/></a></li></c:forEach></ul>
<h2>Recent test sets</h2><div class="section" id="recent"></div>
<h2>Recent runs</h2><div class="section" id="recentRuns"></div>
<h2>My runs</h2><div class="section" id="myRuns"></div>
<h2>Favorites</h2><div class="section" id="favorites"></div>
<script>
var base = hpqc.project + "testSets/";
hpqc.load("recent", base + "internal/recentTestSets");
hpqc.load("recentRuns", hpqc.project + "testRuns/internal/recentRuns");
hpqc.load("myRuns", hpqc.project + "testRuns/internal/myRuns");
hpqc.favorites("favorites", hpqc.project, "test-set", base);
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
