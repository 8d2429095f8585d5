<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>
hpqcGadget.testCases(function (tc, links) {
	var d = hpqcGadget.entry(tc), reqs = document.createElement("div");
	reqs.className = "node";
	d.appendChild(reqs);
	hpqc.render(reqs, links.validates || []);
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
