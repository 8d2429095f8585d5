<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h1>Requirements dashboards</h1>
<c:set var="queryBase" value="${it.projectBaseUrl}/rm/dashboards/internal/query"/><c:set var="resolveFirst" value="false"/>
<%@ include file="/WEB-INF/jspf/dashboards.jspf" %>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
