<%@ include file="/WEB-INF/jspf/bare.jspf" %>
<div id="dialog" class="section"></div>
<script>
var page = "${it.requestUrl}".split("?")[0], project = "${it.projectBaseUrl}/";
var info = "${it.dialogURL}" || page + "/dialog";
var planItem = page.indexOf("/cm/planItem/") > 0, creator = /\/creator$/.test(page);
var ids = { testCaseID: "${it.testCaseID}", testInstanceID: "${it.testInstanceID}", testRunID: "${it.testRunID}" };
hpqc.get(project + "projectAssociations?type=tests", function (a) {
	var services = hpqc.find(a, "services");
	if (!services) {
		hpqc.message("This project has no associated change management project.");
		return;
	}
	hpqc.get(info + "?services=" + encodeURIComponent(services), function (d) {
		var source = ids.testRunID ? "testRuns/" + ids.testRunID : ids.testInstanceID ? "testInstances/" + ids.testInstanceID : null;
		if (!creator || planItem || !source) {
			hpqc.frame("dialog", d);
			return;
		}
		hpqc.get(project + source + "/internal/getPrefillData", function (rdf) {
			hpqc.get(project + "cm/defect/creator/dialog/prefilled?" + hpqc.form({ dialogUrl: hpqc.find(d, "dialog"), preFillContent: rdf }),
				function (p) { hpqc.frame("dialog", p); });
		}, null, "application/rdf+xml");
	});
});
hpqc.listen(function (results) {
	if (!results.length) {
		window.close();
		return;
	}
	var params = planItem ? { changeRequests: JSON.stringify(results), testCaseID: ids.testCaseID }
		: { changeRequests: JSON.stringify(results), testCaseID: ids.testCaseID, testInstanceID: ids.testInstanceID, testRunID: ids.testRunID };
	hpqc.post(project + "cm/" + (planItem ? "planItem" : "defect") + "/internal/addLinks", params, function (r) {
		hpqc.message((r && r.warn) || "Links added.");
		if (window.opener) {
			window.close();
		}
	});
});
</script>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
