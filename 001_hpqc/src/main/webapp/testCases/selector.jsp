<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<h1>Select test cases</h1>
<div id="select"></div>
<script src="${ctx}/scripts/hpqc/select.js"></script>
<script>hpqcSelect("select", hpqc.project + "testCases/internal/search", hpqc.project + "testPlans/folders", hpqc.project + "testPlans/", "/testCases", true);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
