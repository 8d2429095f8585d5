<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("testPlans/folders/" + encodeURIComponent(hpqcGadget.pref("testPlan")) + "/testCases", null);
}, "testPlan", hpqcGadget.testPlans);</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
