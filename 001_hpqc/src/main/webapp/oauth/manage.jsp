<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1><c:out value="${applicationName}"/> - Manage OAuth consumers</h1>
<div class="section" id="consumers"></div>
<script src="${ctx}/scripts/hpqc/consumers.js"></script>
<script>hpqcConsumers("consumers", "${ctx}/rest/oauth/consumers/");</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
