<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Configure projects</h1>
<c:forEach var="d" items="${it.domains}">
<h2><c:out value="${d.title}"/></h2>
<ul class="section">
<c:forEach var="p" items="${it.projects[d.identifier]}"><li><a href="${p.about}/config"><c:out value="${p.title}"/></a></li></c:forEach>
</ul>
</c:forEach>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
