<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Change management dashboards</h1>
<c:set var="queryBase" value="${it.projectBaseUrl}/cm/dashboards/internal/query"/><c:set var="resolveFirst" value="true"/>
<%@ include file="/WEB-INF/jspf/dashboards.jspf" %>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
