<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Select <c:out value="${it.typeLabelPlural}"/></h1>
<div id="select"></div>
<script src="${ctx}/scripts/hpqc/select.js"></script>
<script>hpqcSelect("select", hpqc.project + "search?scope=${it.scope}", null, null, "", true);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
