<%@ include file="/WEB-INF/jspf/top.jspf" %>
<p class="section"><c:out value="${it.results.totalCount}"/> results for "<c:out value="${it.searchTerms}"/>" in <c:out value="${it.searchScope}"/>.
<button id="mine" data-terms="<c:out value='${it.searchTerms}'/>" data-scope="<c:out value='${it.searchScope}'/>">Only my assignments</button></p>
<ul class="section" id="results">
<c:forEach var="r" items="${it.results.resources}">
<li><img src="${it.webBaseUrl}${it.icon}" alt=""> <a href="${r.about}"><c:out value="${r.identifier}: ${r.title}"/></a></li>
</c:forEach>
</ul>
<script>
document.getElementById("mine").onclick = function () {
	hpqc.request("GET", hpqc.project + "search?" + hpqc.form({ terms: this.getAttribute("data-terms"), scope: this.getAttribute("data-scope"), myAssignments: "true" }), null, "application/x-www-form-urlencoded", function (d) { hpqc.render("results", d); });
};
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
