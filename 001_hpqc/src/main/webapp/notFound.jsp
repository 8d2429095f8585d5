<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Not found</h2>
<p class="section"><c:out value="${it.message}"/></p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
