<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>hpqcGadget.start(function () {
	hpqcGadget.list("defects/internal/predefinedFilter?filterName=" + encodeURIComponent(hpqcGadget.pref("predefinedFilterName")), "pageSize");
});</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
