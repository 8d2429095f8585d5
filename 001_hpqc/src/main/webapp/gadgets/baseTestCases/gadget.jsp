<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("testCases/internal/predefinedFilter?filterName=" + encodeURIComponent(hpqcGadget.pref("predefinedFilterName")), "oslc.pageSize");
});</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
