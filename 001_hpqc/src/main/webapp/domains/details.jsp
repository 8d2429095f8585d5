<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Domain <c:out value="${it.domain.title}"/></h1>
<ul class="section">
<c:forEach var="p" items="${it.projects}"><li><a href="${p.about}"><c:out value="${p.title}"/></a></li></c:forEach>
</ul>
<p class="section"><a href="${it.servicesBaseUrl}domains">All projects</a></p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
