<%@ include file="/WEB-INF/jspf/top.jspf" %>
<p class="section"><a href="${it.HPServerUrl}">Open the defects in HP ALM</a> | <a href="${it.cmServiceURI}/dashboards">Associated change management projects</a></p>
<h2>Recent defects</h2><div class="section" id="recent"></div>
<h2>My defects</h2><div class="section" id="mine"></div>
<h2>Unassigned defects</h2><div class="section" id="unassigned"></div>
<h2>Favorites</h2><div class="section" id="favorites"></div>
<script>
var base = hpqc.project + "defects/";
hpqc.load("recent", base + "internal/recentDefects");
hpqc.load("mine", base + "internal/myDefects");
hpqc.load("unassigned", base + "internal/unassignedDefects");
hpqc.favorites("favorites", hpqc.project, "defect", base);
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
