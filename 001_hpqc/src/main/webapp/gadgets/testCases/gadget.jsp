<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.list("testPlans/folders/" + encodeURIComponent(hpqcGadget.pref("testPlan")) + "/testCases", null);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
