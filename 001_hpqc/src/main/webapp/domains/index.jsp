<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>All projects</h1>
<c:if test="${it.admin}"><p class="section"><a href="${it.servicesBaseUrl}domains/config">Configure projects</a></p></c:if>
<c:forEach var="d" items="${it.domains}">
<h2><a href="${it.servicesBaseUrl}domains/${d.identifier}"><c:out value="${d.title}"/></a></h2>
<ul class="section">
<c:forEach var="p" items="${it.projects[d.identifier]}">
<c:set var="key" value="${d.identifier}/${p.identifier}"/>
<li><a href="${p.about}"><c:out value="${p.title}"/></a>
<c:if test="${it.admin}"> (<a href="${p.about}/config">configure</a>)</c:if>
<c:if test="${not empty it.uses[key]}"><br>Uses: <c:forEach var="a" items="${it.uses[key]}"><a href="${a.provider.details}"><c:out value="${a.provider.title}"/></a> [<c:out value="${a.linkType}"/>] </c:forEach></c:if>
<c:if test="${not empty it.provides[key]}"><br>Provides: <c:forEach var="a" items="${it.provides[key]}"><a href="${a.provider.details}"><c:out value="${a.provider.title}"/></a> [<c:out value="${a.linkType}"/>] </c:forEach></c:if>
</li>
</c:forEach>
</ul>
</c:forEach>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
