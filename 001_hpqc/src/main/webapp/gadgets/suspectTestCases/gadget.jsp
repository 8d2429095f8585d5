<%@ include file="/WEB-INF/jspf/gadget.jspf" %>
<script>
hpqcGadget.testCases(function (tc, links, base) {
	var uris = (links.validates || []).map(function (v) { return v.uri; });
	if (!uris.length) {
		return;
	}
	hpqc.request("POST", base + "suspect/batchStatus", JSON.stringify(uris), "application/json", function (r) {
		if ((r.entries || []).length) {
			var d = hpqcGadget.entry(tc);
			d.appendChild(document.createTextNode(" (" + hpqcGadget.msg("suspect", "suspect") + ": "
				+ r.entries.map(function (e) { return e.source; }).join(", ") + ")"));
		}
	});
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
