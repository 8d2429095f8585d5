<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("testRuns/internal/recentRuns", "pageSize");
});</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
