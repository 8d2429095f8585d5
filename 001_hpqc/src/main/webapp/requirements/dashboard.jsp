<%@ include file="/WEB-INF/jspf/top.jspf" %>
<p class="section"><a href="${it.HPServerUrl}">Open the requirements in HP ALM</a> | <a href="${it.projectBaseUrl}/rm/dashboards">Associated requirements projects</a></p>
<h2>Recent requirements</h2><div class="section" id="recent"></div>
<h2>My requirements</h2><div class="section" id="mine"></div>
<h2>Recent requirement collections</h2><div class="section" id="recentCollections"></div>
<h2>All requirement collections</h2><div class="section" id="all"></div>
<h2>Favorites</h2><div class="section" id="favorites"></div>
<script>
var base = hpqc.project + "requirements/";
hpqc.load("recent", base + "internal/recentRequirements");
hpqc.load("mine", base + "internal/myRequirements");
hpqc.load("recentCollections", base + "internal/recentRequirementCollections");
hpqc.load("all", hpqc.project + "requirementCollections/internal/allFolders");
hpqc.favorites("favorites", hpqc.project, "requirement", base);
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
